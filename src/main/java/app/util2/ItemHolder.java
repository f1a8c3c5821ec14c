/*
 * Declares four members a holder supplies: refresh, item type, held object and size.
 */
package app.util2;

public interface ItemHolder {

	public void refresh();

	public Class getItemType();

	public Object get();

	public int getSize();
}
