/*
 * Please-wait screen that shows whole seconds since it was built. The constructor starts its own
 * thread, which wakes once a second to refresh the count until stop clears the volatile running
 * flag. The thread ends after at most one more sleep.
 */
package app.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class WaitForm extends Form implements Runnable {

    private long startTime;
    private StringItem elapsedItem;
    private volatile boolean running;

    public WaitForm() {
        super("Please wait");
        this.running = true;
        this.elapsedItem = new StringItem(null, null);
        this.startTime = System.currentTimeMillis();
        updateTime();
        this.append("Time: ");
        this.append(elapsedItem);
        new Thread(this).start();
    }

    public final void stop() {
        this.running = false;
    }

    private void updateTime() {
        // Integer division drops the fraction; for example, 2500 ms shows as 2.
        int secondsSpent = (int) ((System.currentTimeMillis() - startTime) / 1000);
        elapsedItem.setText(String.valueOf(secondsSpent));
    }

    public final void run() {
        try {
            while (running) {
                Thread.sleep(1000);
                updateTime();
            }
        } catch (InterruptedException e) {           
        }
    }
}
