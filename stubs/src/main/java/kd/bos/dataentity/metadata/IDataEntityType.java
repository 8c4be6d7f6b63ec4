/* Stand-in for the platform's IDataEntityType: the metadata of a data entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    IDataEntityProperty findProperty(String name);
}
