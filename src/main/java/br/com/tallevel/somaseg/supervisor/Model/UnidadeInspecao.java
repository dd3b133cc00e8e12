package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;

/**
 * Fields are String or int, so Java serialization covers them all.
 */
public class UnidadeInspecao implements Serializable {
	public int    idUnidade;
	public String nome;
	public String conta;
	public String status;
	public String enderecoConta;
	public String regiaoConta;
	public String nomeConta;

	// Ordinary method, not a constructor: resets all fields to their defaults when called.
	public void UnidadeInspecao(){
		// New instances hold null Strings until this method is called.
		idUnidade     = 0;
		nome          = "";
		conta         = "";
		status        = "";
		enderecoConta = "";
		regiaoConta   = "";
		nomeConta     = "";
	}

}
