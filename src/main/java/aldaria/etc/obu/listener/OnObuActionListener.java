/*
 * Declares a single no-argument, void callback for implementing classes to supply.
 */
package aldaria.etc.obu.listener;

public interface OnObuActionListener {
    public void onPlungerUp();
}
