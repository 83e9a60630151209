package example;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQResultSequence;

import net.dravitix.marklogic.MarkLogicXQDataSource;

/**
 * Runs one query and prints each result item on its own line.
 * Arguments: host port user password query
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: Example host port user password query");
            System.exit(2);
        }
        MarkLogicXQDataSource ds = new MarkLogicXQDataSource();
        ds.setServerName(args[0]);
        ds.setPort(args[1]);
        ds.setUser(args[2]);
        ds.setPassword(args[3]);
        XQConnection conn = ds.getConnection();
        try {
            XQResultSequence rs = conn.createExpression().executeQuery(args[4]);
            while (rs.next())
                System.out.println(rs.getItemAsString(null));
        } finally {
            conn.close();
        }
    }
}
