/* Stand-in for the platform's CommonParam: the named arguments handed to a service registered in a global transaction. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
