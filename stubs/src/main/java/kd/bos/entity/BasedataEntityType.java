/* Stand-in for the platform's BasedataEntityType: a basedata's metadata; its number field is number, its name field name. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
