/*
 * Plain data holder filled in by the caller. The unit list starts empty rather than null, so
 * adapters can count it right away.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A region with the inspection units that serve it. Its fields are Serializable, so a list of
 * regions goes through an Intent inside a DataWrapper.
 */
public class RegiaoUnidadeInspecao implements Serializable {
	public int    idRegiao;
	public String nomeRegiao;
	public ArrayList<UnidadeInspecao> listaUnidadeInspecao = new ArrayList<UnidadeInspecao>();
}
