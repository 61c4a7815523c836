/*
 * Sends a heartbeat message through the context at a fixed rate on one background thread. The
 * static factory builds an instance that registers itself with the context when a context and a
 * non-negative delay are given. If a heartbeat write fails, the driver is told the device was
 * removed and the schedule stops.
 */
package com.valrefen.upp;

import com.valrefen.poilib.PoiLibFailureException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class UppMessageSentTimer
{
  static void setupHeartbeatTimer(final UppDeviceDriver deviceDriver,
                                         final UppContext context,
                                         final long delay)
  {
    new UppMessageSentTimer(deviceDriver, context, delay);
  }

  private final UppDeviceDriver driver;
  private final UppContext context;
  private final long heartbeatDelayMillis;
  private final ScheduledExecutorService executor;
  private Future<?> future;

  private UppMessageSentTimer(final UppDeviceDriver driver,
                              final UppContext context,
                              final long heartbeatDelayMillis)
  {
    this.driver = driver;
    this.context = context;

    // In this case no executor is created and the instance is not attached to the context;
    // otherwise delays under 5000 ms are raised to 5000.
    if (context == null || heartbeatDelayMillis < 0)
    {
      this.heartbeatDelayMillis = heartbeatDelayMillis;
      this.executor = null;
    }
    else
    {
      this.heartbeatDelayMillis = heartbeatDelayMillis < 5000 ? 5000 : heartbeatDelayMillis;
      this.executor = Executors.newSingleThreadScheduledExecutor();
      context.attachTimer(this);
    }
  }

  private void setup(long delay)
  {
    // Cancelling first leaves only one schedule running; the first heartbeat comes one full period
    // after the start.
    cancel();
    this.future = this.executor.scheduleAtFixedRate(this::run, delay, delay, TimeUnit.MILLISECONDS);
  }

  public void start()
  {
    setup(this.heartbeatDelayMillis);
  }

  public void start(final long delay)
  {
    setup(delay);
  }

  public void cancel()
  {
    if(this.future != null)
    {
      // Passing true interrupts a heartbeat write that is in progress.
      this.future.cancel(true);
    }
  }

  public void shutdown()
  {
    if(this.executor != null)
    {
      this.executor.shutdownNow();
    }
  }

  private void run()
  {
    try
    {
      this.context.writeMessageIgnoreAckLogging(UppMessageId.HEARTBEAT, UppMessageConstants.EMPTY_PAYLOAD);
    }
    catch(PoiLibFailureException e)
    {
      // notify device object that it needs to remove itself
      this.driver.deviceRemoved();
      cancel();
    }
  }
}
