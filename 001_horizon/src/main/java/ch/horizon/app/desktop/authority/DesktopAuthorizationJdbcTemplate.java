/*
 * Wraps each PreparedStatementSetter passed to update and query, so that its setValues call writes
 * into a proxy PreparedStatement. The proxy turns setObject(index, String, LONGVARBINARY) into
 * setBytes with the UTF-8 bytes and forwards every other call to the real statement. The original
 * setter, not the wrapper, then gets cleanupParameters.
 */
package ch.horizon.app.desktop.authority;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * JdbcTemplate que enlaza como bytes UTF-8 el texto destinado a columnas LONGVARBINARY y libera
 * los parametros del setter original tras cada sentencia.
 */
public final class DesktopAuthorizationJdbcTemplate extends JdbcTemplate {

    public DesktopAuthorizationJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected int update(PreparedStatementCreator creator, PreparedStatementSetter setter) {
        try {
            // The finally block runs cleanup even when the statement fails.
            return super.update(creator, adapt(setter));
        } finally {
            cleanup(setter);
        }
    }

    @Override
    public <T> T query(PreparedStatementCreator creator, PreparedStatementSetter setter, ResultSetExtractor<T> extractor) {
        try {
            // Queries use the same adaptation, so text bound to binary columns in a WHERE clause
            // is converted the same way as in writes.
            return super.query(creator, adapt(setter), extractor);
        } finally {
            cleanup(setter);
        }
    }

    private static PreparedStatementSetter adapt(PreparedStatementSetter setter) {
        // A null setter is passed through unchanged, so statements without parameters behave as in
        // JdbcTemplate.
        if (setter == null) {
            return null;
        }
        return statement -> setter.setValues((PreparedStatement) Proxy.newProxyInstance(
                PreparedStatement.class.getClassLoader(),
                new Class[] { PreparedStatement.class },
                (proxy, method, arguments) -> {
                    // setObject(index, String, LONGVARBINARY) se enlaza como bytes UTF-8.
                    if (method.getName().equals("setObject") && arguments.length >= 3
                            && arguments[1] instanceof String text
                            && arguments[2] instanceof Integer type && type == Types.LONGVARBINARY) {
                        // For example, setObject(2, "{...}", Types.LONGVARBINARY) becomes
                        // setBytes(2, bytes). arguments[0] is the parameter index.
                        statement.setBytes((Integer) arguments[0], text.getBytes(StandardCharsets.UTF_8));
                        return null;
                    }
                    try {
                        return method.invoke(statement, arguments);
                    } catch (InvocationTargetException exception) {
                        // The cause is unwrapped so callers see the driver's own SQLException
                        // rather than a reflection wrapper.
                        throw exception.getCause();
                    }
                }));
    }

    private static void cleanup(PreparedStatementSetter setter) {
        // The base class only cleans up a setter that is a ParameterDisposer, and the adapted
        // lambda is not one, so the original setter has to be cleaned up here.
        if (setter instanceof ParameterDisposer disposer) {
            disposer.cleanupParameters();
        }
    }
}
