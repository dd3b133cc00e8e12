/*
 * Plain serializable data holder with public mutable fields and no accessors or validation. A new
 * instance starts with Java defaults (null strings, zero ints, false) until the reset method runs.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and adding or
 * removing fields breaks reading previously serialized copies.
 */
public class Acionamento implements Serializable {
	public int idAcionamento;
	public String tempo;
	public String idPainelExt;
	public int    idConta;
	public String nomeUnidade;
	public String nomeInspetor;
	public String status;
	public String enderecoConta;
	public String regiaoConta;
	public String nomeConta;
	public int    idUnidade;
	public boolean urgente;
	public String nomeUnidadePedido;
	public String nomeInspetorPedido;
	public String statusUnidadePedido;


	public int    idUnidadePedido;

	public int encaminhadoPeloSupervisor;


	// Ordinary method, not a constructor: resets all fields to their defaults when called.
	public void Acionamento(){
		 idAcionamento          = 0;
		 // After this call, string fields hold "" rather than null.
		 tempo                  = "";
		 idPainelExt            = "";
		 idConta                = 0;
		 nomeUnidade            = "";
		 nomeInspetor           = "";
		 status                 = "";
		 enderecoConta          = "";
		 regiaoConta            = "";
		 nomeConta              = "";
		 idUnidade              = 0;
		 urgente                = false;
		 nomeUnidadePedido      = "";
		 nomeInspetorPedido     = "";
		 statusUnidadePedido    = "";
		 idUnidadePedido        = 0;
		 encaminhadoPeloSupervisor   = 0;
	}

}
