/*
 * Wraps the list in one Serializable object, so a whole list of regions, each with its units, fits
 * in a single Intent extra. The element types must therefore stay Serializable.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries a list of regions with their units as one Serializable extra of an Intent.
 */
public class DataWrapper implements Serializable {
	private ArrayList<RegiaoUnidadeInspecao> regioesVeiculos;

	public DataWrapper(ArrayList<RegiaoUnidadeInspecao> regioesVeiculos) {
		this.regioesVeiculos = regioesVeiculos;
	}

	public ArrayList<RegiaoUnidadeInspecao> getRegioesUnidades() {
		return regioesVeiculos;
	}
}
