/*
 * Splits fixed-width text tables into cells. The first line given is taken as a header, and its
 * column start offsets decide where each later line is cut, so one instance serves one table.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableParser {

	private List<String> columns;
	private List<Integer> offsets;

	public TableParser() {
	}

	public String[] parse(String line) {
		// The header line gives null instead of a row.
		if (this.columns == null) {
			parseHeader(line);
			return null;
		}
		String[] row = new String[this.offsets.size()];
		for (int i = 0; i < this.offsets.size(); i++) {
			int offset = this.offsets.get(i);
			int end = this.offsets.size() == i + 1 ? line.length() : this.offsets.get(i + 1);
			// The last column runs to the end of the line.
			row[i] = line.substring(offset, end).trim();
		}

		return row;
	}

	private void parseHeader(String line) {
		// Names are separated by two or more spaces or a tab, so single spaces stay inside a name,
		// as in "CONTAINER ID   IMAGE".
		String[] headers = line.split("( \\s+|\\t\\s*)");
		this.columns = Arrays.asList(headers);
		this.offsets = new ArrayList<Integer>(this.columns.size());

		int pos = 0;
		for (String column : this.columns) {
			int columnPos = 0;
			// The first column is fixed at offset 0; later names are searched after the end of the
			// previous one, so repeated names are found in order.
			if (pos != 0) {
				columnPos = line.indexOf(column, pos);
				if (columnPos == -1)
					throw new IllegalStateException("Cannot find column position for " + column);
			}
			pos = columnPos + column.length();
			this.offsets.add(columnPos);
		}
	}
}
