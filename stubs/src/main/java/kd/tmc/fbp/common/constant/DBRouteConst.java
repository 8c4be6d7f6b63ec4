/* Stand-in for the treasury layer's DBRouteConst: the database routes its SQL runs on. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
