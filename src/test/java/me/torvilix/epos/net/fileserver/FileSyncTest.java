/*
 * Checks the file-sync protocol by running the netty handlers in EmbeddedChannels, with no
 * sockets. Bytes written inbound pass through DecodeHandler to the request handlers. Replies leave
 * through EncodeHandler as ByteBufs, which the test decodes with the same Codec. On the server
 * side, SessionUtil's static map keeps each joined node's channel under the id sent in the
 * LoginPacket, and closing the channel removes it. The client side is a ClientHandler alone, fed a
 * FilePacket header followed by the raw file bytes, and it writes into Constants.SYNC_PATH.
 */
package me.torvilix.epos.net.fileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.client.handler.ClientHandler;
import me.torvilix.epos.net.fileserver.codec.Codec;
import me.torvilix.epos.net.fileserver.codec.DecodeHandler;
import me.torvilix.epos.net.fileserver.codec.EncodeHandler;
import me.torvilix.epos.net.fileserver.protocol.FilePacket;
import me.torvilix.epos.net.fileserver.protocol.Packet;
import me.torvilix.epos.net.fileserver.protocol.request.LoginPacket;
import me.torvilix.epos.net.fileserver.protocol.response.LoginResponsePacket;
import me.torvilix.epos.net.fileserver.server.handler.JoinClusterRequestHandler;
import me.torvilix.epos.net.fileserver.server.handler.PingRequestHandler;
import me.torvilix.epos.net.fileserver.util.SessionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** I26: the file sync between terminals, through the server's and the client's own netty pipelines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aNodeJoinsTheServerAndGetsItsIdBack() {
        // Decoder first, then the encoder, so the request handlers get decoded packets and their
        // replies pass back through EncodeHandler as bytes.
        EmbeddedChannel server = new EmbeddedChannel(new DecodeHandler(), new EncodeHandler(),
                new JoinClusterRequestHandler(), new PingRequestHandler());
        ByteBuf in = Unpooled.buffer();
        Codec.INSTANCE.encode(in, new LoginPacket("001-2"));
        server.writeInbound(in);

        Packet answer = Codec.INSTANCE.decode((ByteBuf) server.readOutbound());
        assertEquals("001-2", ((LoginResponsePacket) answer).getId());
        // The join registers this very channel under the node id, so the server can reach the node
        // by it.
        assertSame(server, SessionUtil.getNodeIdChannelMap().get("001-2"));
        server.close();
        assertFalse(SessionUtil.getNodeIdChannelMap().containsKey("001-2"));
    }

    @Test
    public void aJoinSplitAcrossTwoReadsIsStillAnswered() {
        EmbeddedChannel server = new EmbeddedChannel(new DecodeHandler(), new EncodeHandler(),
                new JoinClusterRequestHandler(), new PingRequestHandler());
        ByteBuf in = Unpooled.buffer();
        Codec.INSTANCE.encode(in, new LoginPacket("001-3"));
        // Only the first 6 bytes go in at first. readRetainedSlice moves in's reader index and
        // retains the slice, so the second write hands over exactly the rest. The decoder must
        // hold the partial packet and join both reads before a reply comes out.
        server.writeInbound(in.readRetainedSlice(6));
        server.writeInbound(in);

        Packet answer = Codec.INSTANCE.decode((ByteBuf) server.readOutbound());
        assertEquals("001-3", ((LoginResponsePacket) answer).getId());
        server.close();
    }

    @Test
    public void theSalesFileIsKeptOnlyWhenItsMd5Matches() throws Exception {
        // SYNC_PATH is static, so it is pointed at a temporary folder before any ClientHandler
        // writes.
        Constants.SYNC_PATH = tmp.newFolder("sync").getAbsolutePath() + File.separator;
        File source = new File(tmp.newFolder("server"), "sale.zip");
        byte[] content = "the sales database".getBytes(StandardCharsets.UTF_8);
        Files.write(source.toPath(), content);
        File received = new File(Constants.SYNC_PATH, "sale.zip");

        FilePacket good = new FilePacket(source);
        new EmbeddedChannel(new ClientHandler()).writeInbound(packetAndContent(good, content));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));

        FilePacket damaged = new FilePacket(source);
        // Same content but a different md5 in the header: the check fails and no file is left in
        // the sync folder.
        damaged.setMd5("00000000000000000000000000000000");
        new EmbeddedChannel(new ClientHandler()).writeInbound(packetAndContent(damaged, content));
        assertFalse(received.exists());

        FilePacket outside = new FilePacket(source);
        // The file name leads out of the sync folder: nothing is written beside it, and the sync
        // folder itself is still there.
        outside.setFile("../outside.zip");
        new EmbeddedChannel(new ClientHandler()).writeInbound(packetAndContent(outside, content));
        assertFalse(new File(tmp.getRoot(), "outside.zip").exists());
        assertTrue(new File(Constants.SYNC_PATH).isDirectory());
    }

    /**
     * One inbound buffer: the header encoded by Codec, then the file's bytes appended raw after
     * it.
     */
    private static ByteBuf packetAndContent(FilePacket packet, byte[] content) {
        ByteBuf buf = Unpooled.buffer();
        Codec.INSTANCE.encode(buf, packet);
        buf.writeBytes(content);
        return buf;
    }
}
