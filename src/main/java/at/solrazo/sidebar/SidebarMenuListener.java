/*
 * The events that a SidebarMenu sends to its listeners.
 */
package at.solrazo.sidebar;

public interface SidebarMenuListener {
    public void onSelectAppCenterItem(String itemName);
    public void onOpen();
    public void onClose();
    public void onClosed();
}
