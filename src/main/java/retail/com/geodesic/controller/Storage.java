/*
 * Interface with no methods; RecordStorage implements it and passes itself to RecordStoreHelper.
 */
package retail.com.geodesic.controller;

public interface Storage {

}
