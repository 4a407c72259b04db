package velnobex;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Read-only three-column table (URL, Size, Status). Each row is a String[3] in a Vector, and the
 * URL cell's icon depends on the classifier set with setClassifier.
 */
final public class LinkTable extends JTable {

	private Project classifier = null;
	private PathUtils helper = new PathUtils();

	public LinkTable() {
		super();
		initModel();
	}

	public final void setClassifier(Project classifier) {
		this.classifier = classifier;
	}

	private void initModel() {

		AbstractTableModel model = new AbstractTableModel() {
			String[] columnNames = { "URL", "Size", "Status" };

			Vector rows = new Vector();

			public int getColumnCount() {
				return columnNames.length;
			}

			public int getRowCount() {
				return rows.size();
			}

			public String getColumnName(int col) {
				return columnNames[col];
			}

			public Object getValueAt(int row, int col) {

				String[] r = (String[]) rows.get(row);
				if (r == null) {
					return null;
				} else {
					return r[col];
				}

			}

			// Reads row 0 to find the class, which relies on at least one row existing. initModel
			// seeds five rows, and clearRows blanks cells without removing rows.
			public Class getColumnClass(int col) {
				return getValueAt(0, col).getClass();
			}

			public boolean isCellEditable(int rowIndex, int colIndex) {

				return false;
			}

			// Writing past the end grows the vector with blank rows up to the target row. For
			// example, with 5 rows, writing row 7 adds rows 5, 6 and 7. Only a cell-updated event
			// is fired here.
			public void setValueAt(Object aValue, int row, int col) {
				if (row > rows.size() - 1) {
					for (int i = rows.size(); i <= row; i++) {
						rows.add(new String[] { "", "", "" });
					}
				}
				String[] r = (String[]) rows.get(row);
				if (r == null) {
					return;
				} else {
					r[col] = (String) aValue;
					fireTableCellUpdated(row, col);
				}

			}
		};

		this.setModel(model);

		this.showHorizontalLines = false;
		this.showVerticalLines = false;

		// start with five empty rows
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 3; col++) {
				model.setValueAt("", row, col);
			}
		}

		configureColumns();
	}

	private void configureColumns() {

		AbstractTableModel m = (AbstractTableModel) this.getModel();
		if (m == null) {
			return;
		}

		// we want to compute a preferred with of 10 characters
		Font f = this.getFont();

		int w;
		if (f != null) {
			FontMetrics fm = this.getFontMetrics(f);
			// Column widths derive from the width of ten X characters. Size gets that width and
			// Status twice it, each fixed by equal min and max widths.
			w = fm.stringWidth("XXXXXXXXXX");

		} else {
			// 10 characters are by default 100 pixels
			w = 100;
		}

		// fix width for size and status columns
		// -----------------------------------------------------------------
		final int SIZE = w;
		final int STATUS = 2 * w;

		// the URL column shows an icon preceding the link, chosen by the
		// link type
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {

			ImageIcon folder = new ImageIcon(WCClass
					.getImageResource("tree/node_folder1.gif"));

			ImageIcon link = new ImageIcon(WCClass
					.getImageResource("tree/node_link.gif"));

			ImageIcon imageIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_image.gif"));

			ImageIcon audioIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_audio.gif"));

			ImageIcon videoIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_video.gif"));

			// loaded but not shown
			{
				new ImageIcon(WCClass.getImageResource("tree/node_java.gif"));
			}

			ImageIcon archiveIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_archive.gif"));

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

				String link = (String) value;

				if (link.length() > 0) {

					// classify as file, image, link, folder, etc
					int type = 0;

					type = classify(link);
					// Codes 1, 32 and 128 share the folder icon. Code 64, unknown codes and 0 (no
					// classifier) show the link icon.
					switch (type) {
					case 1:
						setIcon(folder);
						break;
					case 2:
						setIcon(imageIcon);
						break;
					case 8:
						setIcon(audioIcon);
						break;
					case 16:
						setIcon(videoIcon);
						break;
					case 32:
						setIcon(folder);
						break;
					case 64:
						setIcon(this.link);
						break;
					case 128:
						setIcon(folder);
						break;
					case 256:
						setIcon(archiveIcon);
						break;
					default:
						setIcon(this.link);
					}
				} else {
					setIcon(null);
				}

				return this;
			}

			// used to set row height
			public final int iconHeight() {
				return folder.getIconHeight();
			}
		};
		TableColumn column = getColumn(m.getColumnName(0));
		column.setCellRenderer(renderer);

		column = getColumn(m.getColumnName(1));
		column.setMinWidth(SIZE);
		column.setMaxWidth(SIZE);
		column.setPreferredWidth(SIZE);

		// center header and colummn data
		column.setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				setHorizontalAlignment(SwingConstants.CENTER);
				return this;
			}
		});

		column = getColumn(m.getColumnName(2));
		column.setMinWidth(STATUS);
		column.setMaxWidth(STATUS);
		column.setPreferredWidth(STATUS);

		// center header and colummn data
		column.setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				setHorizontalAlignment(SwingConstants.CENTER);

				return this;
			}
		});

		// set also the row height
		// note: take into account the height of the icons
		int height1a = (new ImageIcon(WCClass
				.getImageResource("tree/node_folder1.gif")))
				.getIconHeight()
				+ this.getRowMargin() + 2;

		this.setRowHeight(Math.max(height1a, this.getRowHeight()));
	}

	/**
	 * col is a bit mask: 1 sets URL, 2 sets Size and 4 sets Status. For example, 5
	 * sets URL and Status and leaves Size unchanged.
	 */
	public final boolean addRow(String url, String size, String status,
			int row, int col) {

		AbstractTableModel m = (AbstractTableModel) this.getModel();
		if (m == null) {
			return false;
		}

		// append a new row when 'row' is past the end
		if (row > m.getRowCount() - 1) {
			int first = m.getRowCount();
			for (int i = 0; i < 3; i++) {
				m.setValueAt("", row, i);
			}
			// notify event fired for every row added
			m.fireTableRowsInserted(first, row);
		}

		// fill the cells selected by the bits of 'col'

		// Column 1
		if ((col & 1) == 1) {
			m.setValueAt(relativePath(url), row, 0);
		}

		// Column 2
		if ((col & 2) == 2) {
			m.setValueAt(size, row, 1);
		}

		// Column 3
		if ((col & 4) == 4) {
			m.setValueAt(status, row, 2);
		}

		return true;
	}

	/**
	 * Blanks every cell but keeps the row count.
	 */
	public final boolean clearRows() {
		AbstractTableModel m = (AbstractTableModel) this.getModel();
		if (m == null) {
			return false;
		}

		for (int row = 0; row < m.getRowCount(); row++) {
			m.setValueAt("", row, 0);
			m.setValueAt("", row, 1);
			m.setValueAt("", row, 2);
		}
		return true;

	}

	// find the link type, used to pick the icon
	public final int classify(String link) {

		// Without a classifier every link is type 0.
		if (classifier == null) {
			return 0;
		}

		return helper.getTypeCode(link, false, classifier, null);

	}

	// shortens the link until it fits the URL column
	private String relativePath(String link) {
		Object result = null;

		String root = "../";
		boolean isRelativePath = false;

		if (link.length() == 0) {
			return "";
		}

		// Get a handle of the url table
		AbstractTableModel m = (AbstractTableModel) this.getModel();
		if (m == null) {
			return link;
		}

		final TableColumn column = getColumn(m.getColumnName(0));
		int tableWidth = column.getWidth() - 10;
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {

			ImageIcon folder = new ImageIcon(WCClass
					.getImageResource("tree/node_folder1.gif"));

			ImageIcon link = new ImageIcon(WCClass
					.getImageResource("tree/node_link.gif"));

			ImageIcon imageIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_image.gif"));

			ImageIcon audioIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_audio.gif"));

			ImageIcon videoIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_video.gif"));

			// loaded but not shown
			{
				new ImageIcon(WCClass.getImageResource("tree/node_java.gif"));
			}

			ImageIcon archiveIcon = new ImageIcon(WCClass
					.getImageResource("tree/node_archive.gif"));

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

				String link = (String) value;

				if (link.length() > 0) {

					// classify as file, image, link, folder, etc
					int type = 0;

					type = classify(link);
					switch (type) {
					case 1:
						setIcon(folder);
						break;
					case 2:
						setIcon(imageIcon);
						break;
					case 8:
						setIcon(audioIcon);
						break;
					case 16:
						setIcon(videoIcon);
						break;
					case 32:
						setIcon(folder);
						break;
					case 64:
						setIcon(this.link);
						break;
					case 128:
						setIcon(folder);
						break;
					case 256:
						setIcon(archiveIcon);
						break;
					default:
						setIcon(this.link);
					}
				} else {
					setIcon(null);
				}

				return this;
			}

			// used to set row height
			public final int iconHeight() {
				return folder.getIconHeight();
			}
		};

		// Get the font of the table
		Font f = this.getFont();

		int w = 0;
		FontMetrics fm;
		if (f != null) {
			fm = this.getFontMetrics(f);
			w = fm.stringWidth(root);

		} else {
			// invalid font ?
			return link;
		}

		PathUtils u = new PathUtils();
		String t = u.stripScheme(link);

		// cut leading path parts until the rest fits, leaving room for the
		// "../" prefix
		int i;
		while (fm.stringWidth(t) > tableWidth - w) {
			i = t.indexOf("\\");
			int j = t.indexOf("/");
			// With no separator left, the loop stops even if the text is still too wide.
			if (i == -1 && j == -1) {
				break;

				// check for the position of the next slash
			} else if (i != -1 && j != -1) {
				// Cut at whichever separator comes first.
				i = Math.min(i, j);
			} else {
				i = Math.max(i, j);
			}
			t = t.substring(i + 1);
			isRelativePath = true;
		}

		// drop a trailing slash
		int len = t.length();
		// A lone separator is kept because len must exceed 1.
		if (len > 0 && (t.charAt(len - 1) == '\\' || t.charAt(len - 1) == '/')
				&& len > 1) {
			t = t.substring(0, len - 1);
		}

		if (t.length() == 0 && classifier != null) {
			t = classifier.options.getTitle();
		}

		// add prefix root
		if (isRelativePath) {
			t = root + t;
		}
		return t;

	}
}
