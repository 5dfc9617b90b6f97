package sqlserver;

/**
 * Test helper: a proxy of this package-private interface has a class in this package, whose
 * name holds "sqlserver", so JdbcDatabase takes the connection for one of that driver.
 */
interface DriverConnection extends java.sql.Connection {
}
