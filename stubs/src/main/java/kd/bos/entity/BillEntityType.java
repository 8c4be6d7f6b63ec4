/* Stand-in for the platform's BillEntityType: a bill's metadata; its bill-number field is billno. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
