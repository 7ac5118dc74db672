/*
 * Sends a receipt's bytes over a printer channel in paced chunks. The chunk size, the delay
 * between chunks and the pause at each raster block end come from the test profile when there is
 * one (its height, delay and pause); otherwise chunks are 256 bytes with a 10 ms delay and no
 * pause. A chunk never crosses a block end. The cancel check runs before every chunk, and the
 * session's config records the mode, profile, attempt and byte counts for error details. The
 * stage becomes "sent" before the channel is closed, so an SDK channel keeps its link open for
 * the status query after sending.
 */
package sender;

import com.solnedor.erp.local.ByteSink;
import com.solnedor.erp.local.DeviceConfig;
import com.solnedor.erp.local.LabelSize;
import com.solnedor.erp.local.RasterJob;

import functions.Job;
import functions.Transform;

public final class CompatibleSender {
    public final Job cancelCheck;
    public final Transform delay;

    public CompatibleSender(Job cancelCheck, Transform delay) {
        this.cancelCheck = cancelCheck;
        this.delay = delay;
    }

    public void send(RasterJob job, DeviceConfig config, Job channelFactory) {
        LabelSize profile = job.labelSize;
        int chunkSize = profile != null ? profile.height : 256;
        long delayMs = profile != null ? profile.delayMs : 10L;
        long pauseMs = profile != null ? profile.pauseMs : 0L;
        config.printMode = job.mode.label;
        config.testProfile = profile != null ? profile.label : null;
        config.totalBytes = job.data.length;
        config.sentBytes = 0;
        config.attempt++;
        config.stage = "connecting";
        ByteSink channel = (ByteSink) channelFactory.execute();
        try {
            channel.open();
            config.connected = true;
            config.stage = "sending";
            config.writeStarted = true;
            int offset = 0;
            int block = 0;
            while (offset < job.data.length) {
                cancelCheck.execute();
                while (block < job.rasterBlockEnds.size() && job.rasterBlockEnds.get(block) <= offset) block++;
                int end = Math.min(offset + chunkSize, job.data.length);
                if (block < job.rasterBlockEnds.size()) end = Math.min(end, job.rasterBlockEnds.get(block));
                channel.write(job.data, offset, end - offset);
                config.sentBytes += end - offset;
                offset = end;
                if (offset < job.data.length) {
                    boolean blockEnd = block < job.rasterBlockEnds.size() && job.rasterBlockEnds.get(block) == offset;
                    delay.apply(blockEnd ? delayMs + pauseMs : delayMs);
                }
            }
            channel.flush();
            config.stage = "sent";
        } finally {
            channel.close();
        }
    }
}
