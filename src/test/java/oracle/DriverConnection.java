package oracle;

/**
 * Test helper: a proxy of this package-private interface has a class in this package, so
 * JdbcDatabase takes the connection for one of this driver.
 */
interface DriverConnection extends java.sql.Connection {
}
