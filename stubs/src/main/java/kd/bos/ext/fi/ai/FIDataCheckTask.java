// Stand-in of the finance data-check task interface (kd.bos.ext.fi): a check that the data-check job runs;
// execute answers whether the data passed.
package kd.bos.ext.fi.ai;

public interface FIDataCheckTask {

    boolean execute();
}
