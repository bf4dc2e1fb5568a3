package iaik.pki.store.certstore.database.tables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A database table: its name, its columns, and the statements that create it and insert a row,
 * which the dialect classes may replace.
 */
public abstract class DBTable {

  /** length of the VARCHAR columns; MariaDB's key limit with utf8mb4 is 768 */
  public static final int VARCHAR_MAX_LENGTH = 255;

  protected String tableName_;

  protected String[] columnNames_;

  /** preset statements, null to build them */
  protected String createTableString_;
  protected String insertString_;

  protected DBTable(String tableName, String[] columnNames) {
    tableName_ = tableName;
    columnNames_ = columnNames;
  }

  protected abstract String getStringCreateTable();

  /** INSERT of all columns */
  protected String getStringInsert() {
    if (insertString_ != null) {
      return insertString_;
    }
    // Adds one placeholder per column: 3 columns give "?, ?, ?". At least one column is needed,
    // because repeat(-1) throws.
    return "INSERT INTO " + tableName_ + "(" + columns() + ") VALUES (" + "?, ".repeat(columnNames_.length - 1) + "?)";
  }

  /** all column names, comma separated, in table order */
  protected String columns() {
    return String.join(",", columnNames_);
  }

  /** creates the table; an existing one is kept (Derby, which has no IF NOT EXISTS, says X0Y32) */
  public void create(Connection con) throws SQLException {
    try (Statement st = con.createStatement()) {
      st.execute(getStringCreateTable());
    } catch (SQLException ex) {
      // Only Derby's "table exists" state is swallowed. Every other error is rethrown.
      if (!"X0Y32".equals(ex.getSQLState())) {
        throw ex;
      }
    }
  }

  /** inserts a row: the values of the insert statement's columns, in its order */
  public int insert(Connection con, Object[] values) throws SQLException {
    // The statement is closed after the update. Returns the number of rows changed.
    try (PreparedStatement ps = prepare(con, getStringInsert(), values)) {
      return ps.executeUpdate();
    }
  }

  /** the statement with the values bound in order */
  public static PreparedStatement prepare(Connection con, String sql, Object[] values) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql);
    // The product is checked on each call, so the same statements work on every dialect.
    boolean pg = "PostgreSQL".equals(con.getMetaData().getDatabaseProductName());
    for (int i = 0; i < values.length; i++) {
      if (pg && values[i] instanceof Boolean) {
        // PostgreSQL's BIT columns take no boolean, only an untyped '1' or '0'
        ps.setObject(i + 1, ((Boolean)values[i]).booleanValue() ? "1" : "0", Types.OTHER);
      } else {
        ps.setObject(i + 1, values[i]);
      }
    }
    return ps;
  }
}
