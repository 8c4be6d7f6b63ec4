/* Stand-in for the platform's IOUtils: quiet closing of resources such as a DataSet. */
package kd.bos.algo.util.io;

public class IOUtils {

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
            // closing errors are dropped on purpose
        }
    }
}
