/*
 * Stand-in for FMOD's audio device, whose native library is not here. It only marks the device
 * running or stopped.
 */
package org.fmod;

public class FMODAudioDevice
{
    private volatile boolean running = false;

    public void start()
    {
        running = true;
    }

    public void stop()
    {
        running = false;
    }

    public boolean isRunning()
    {
        return running;
    }
}
