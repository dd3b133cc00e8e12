/*
 * Feeds an ExpandableListView with regions and the inspection units inside them. Rows are inflated
 * anew on every call instead of reusing convertView. The checked state lives only in the map
 * shared with the activity, keyed by the group position as text with the child position as text,
 * so the map holds at most one child per group. After a checkbox click the adapter calls the
 * activity first and notifyDataSetChanged second, so every visible checkbox is redrawn from the
 * updated map.
 */
package br.com.tallevel.somaseg.supervisor.ListAdapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.EncaminharAcionamentoActivity;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Regions as groups and their units as children. A child's checkbox is checked when the map shared
 * with the activity holds its group position with its child position; a tap hands the unit to the
 * activity, which keeps a single one picked, and the list is drawn again from the map.
 */
public class EncaminharAcionamentoListAdapter extends BaseExpandableListAdapter {
	private EncaminharAcionamentoActivity activity;
	private ArrayList<RegiaoUnidadeInspecao> regioes;
	/**
	 * The activity owns this map. The adapter only reads it and relies on the activity to change
	 * it before the redraw.
	 */
	private Map<String, String> checkBoxMarcada;

	public EncaminharAcionamentoListAdapter(EncaminharAcionamentoActivity activity,
			ArrayList<RegiaoUnidadeInspecao> regioes, Map<String, String> checkBoxMarcada) {
		this.activity = activity;
		this.regioes = regioes;
		this.checkBoxMarcada = checkBoxMarcada;
	}

	@Override
	public int getGroupCount() {
		return regioes.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// RegiaoUnidadeInspecao starts this list empty, so a region with no units shows no
		// children.
		return regioes.get(groupPosition).listaUnidadeInspecao.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return regioes.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return regioes.get(groupPosition).listaUnidadeInspecao.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = activity.getLayoutInflater().inflate(R.layout.list_regiao_encaminhar_acionamento, parent, false);
		((TextView) view.findViewById(R.id.conteudoNome)).setText(regioes.get(groupPosition).nomeRegiao);
		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = activity.getLayoutInflater().inflate(R.layout.list_unidade_encaminhar_acionamento, parent, false);
		final UnidadeInspecao unidade = regioes.get(groupPosition).listaUnidadeInspecao.get(childPosition);
		((TextView) view.findViewById(R.id.conteudoNome)).setText(unidade.nome + " - " + unidade.status);

		CheckBox atender = (CheckBox) view.findViewById(R.id.conteudoAtender);
		// Example: with the map {"1" -> "0"}, only the first unit of the second region is checked.
		// A region absent from the map gives null, which equals no position, so none of its units
		// is checked.
		atender.setChecked(String.valueOf(childPosition).equals(checkBoxMarcada.get(String.valueOf(groupPosition))));
		atender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already holds the state after the tap, so the activity learns whether
				// the unit was picked or unpicked.
				activity.atualizaUnidadeMarcada(unidade.idUnidade, ((CheckBox) v).isChecked(), groupPosition, childPosition);
				notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
