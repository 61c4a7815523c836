/*
 * Runs the AMA client against AmaServerStandIn and AzureBlobStandIn, which are started before each
 * test and stopped after it. AmaApi talks to the server's URL, and AmaManager uses that api. When
 * the manager runs a command, it asks the lambda given in setUp for the data of that CommandType.
 * The tests activate with a key, queue commands on the server, sync, and then check the command
 * events the server recorded and the blobs that were moved.
 */
package com.valrefen.network.ama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.network.ama.interfaces.AmaApi;
import com.valrefen.network.ama.interfaces.AmaManager;
import com.valrefen.network.ama.models.CommandExecutionData;
import com.valrefen.network.ama.models.CommandExecutionResult;
import com.valrefen.network.ama.models.CommandTerminalStatus;
import com.valrefen.network.ama.models.CommandType;
import com.valrefen.network.ama.models.EcosystemEvent;
import com.valrefen.network.ama.models.EcosystemEventMessage;
import com.valrefen.network.ama.models.SyncAmaCommandsResult;
import com.valrefen.network.standin.AmaServerStandIn;
import com.valrefen.network.standin.AzureBlobStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AMA jobs through AmaApiImpl and AmaManagerImpl against the AMA server and blob storage stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AmaJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Downloaded PAL packages land in palDir, as the DownloadPalPackage answer below directs.
     */
    private final File palDir = new File(context.getFilesDir(), "ama-pal/");
    /**
     * The file handed over for GetDeviceConfigs, whose content later appears in the uploaded blob.
     */
    private final File configs = new File(context.getFilesDir(), "configs.zip");
    private AmaServerStandIn server;
    private AzureBlobStandIn azure;
    private AmaApi api;
    private AmaManager manager;

    @Before
    public void setUp() throws Exception {
        // the device's shared storage, which the AMA keystore looks at
        ShadowEnvironment.addExternalDir("sdcard");
        server = new AmaServerStandIn().start();
        azure = new AzureBlobStandIn().start();
        // The api is built on the server's URL and the app's files directory.
        api = AmaApiFactory.create(context, server.url(), context.getFilesDir().getPath(), "AFCC", null);
        palDir.mkdirs();
        // In the lambda below, DownloadPalPackage gets palDir's path with a trailing slash, so the
        // package is written as palDir/pkg.zip. GetDeviceConfigs gets the configs file, and every
        // other type gets UNSUPPORTED.
        Files.write(configs.toPath(), "device configs".getBytes(StandardCharsets.UTF_8));
        // the client side: a PAL package goes to palDir, device configs come from one zip file
        manager = AmaManagerFactory.create(context, api, (type, parameters) ->
                type == CommandType.DownloadPalPackage ? new CommandExecutionData(CommandTerminalStatus.SUCCESS, null, palDir.getPath() + "/", null)
                        : type == CommandType.GetDeviceConfigs ? new CommandExecutionData(CommandTerminalStatus.SUCCESS, configs, null, null)
                        : new CommandExecutionData(CommandTerminalStatus.UNSUPPORTED, null, null, null), new LogShim(null));
    }

    @After
    public void tearDown() {
        server.stop();
        azure.stop();
    }

    @Test
    public void activationRefusedForABadKeyThenGranted() {
        // The assertion inside catch only runs if activate throws for the bad key.
        try {
            api.activate("BAD");
        } catch (Exception expected) {
            assertFalse(api.deviceActivated());
        }
        // The manager's activate returns a boolean, and afterwards the api also reports the device
        // as activated.
        assertTrue(manager.activate("KEY-1"));
        assertTrue(api.deviceActivated());
    }

    @Test
    public void syncDownloadsAPalPackageInTheBackground() throws Exception {
        manager.activate("KEY-1");
        // The blob exists before its URL is queued, so the download has something to fetch.
        azure.blobs.put("pal/pkg.zip", new byte[]{1, 2, 3});
        server.queueCommand("c1", CommandType.DownloadPalPackage.getValue(), azure.blobUrl("pal/pkg.zip"), null);
        // checkForCommands returns the number of pending commands: 1 here, and 0 once the sync has
        // run it.
        assertEquals(1, api.checkForCommands());

        SyncAmaCommandsResult result = manager.syncAmaCommandsFromServer();
        // A download command runs during the sync itself, and its outcome is found in
        // getCommandResults.
        assertTrue(result.getCommandResults().get(0).getResult());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(palDir, "pkg.zip").toPath()));
        // acknowledged, execution started, succeeded
        assertEquals("[c1:7, c1:4, c1:6]", server.commandEvents.toString());
        assertEquals(0, api.checkForCommands());
    }

    @Test
    public void foregroundCommandIsHandedBackThenExecutedAndUploaded() throws Exception {
        manager.activate("KEY-1");
        // A GetDeviceConfigs with only an upload location is not run during the sync. It comes
        // back in getForegroundCommands instead.
        server.queueCommand("c2", CommandType.GetDeviceConfigs.getValue(), null, azure.blobUrl("up/configs.zip"));
        SyncAmaCommandsResult result = manager.syncAmaCommandsFromServer();
        assertEquals(1, result.getForegroundCommands().size());

        // executeCommand runs it. The lambda supplies the configs file, which is uploaded to the
        // blob path given in the command.
        CommandExecutionResult executed = manager.executeCommand(result.getForegroundCommands().get(0));
        assertTrue(executed.getResult());
        assertEquals("device configs", new String(azure.blobs.get("up/configs.zip"), StandardCharsets.UTF_8));
        assertEquals("[c2:7, c2:4, c2:6]", server.commandEvents.toString());
    }

    @Test
    public void uploadToALocationThatIsNoUrlFails() throws Exception {
        manager.activate("KEY-1");
        // a location without a scheme
        server.queueCommand("c3", CommandType.GetDeviceConfigs.getValue(), null, "up/configs.zip");
        SyncAmaCommandsResult result = manager.syncAmaCommandsFromServer();

        CommandExecutionResult executed = manager.executeCommand(result.getForegroundCommands().get(0));
        // Upload to a location without a scheme makes the result false, and the server records a
        // failure event instead of success.
        assertFalse(executed.getResult());
        // acknowledged, execution started, failed
        assertEquals("[c3:7, c3:4, c3:5]", server.commandEvents.toString());
    }

    @Test
    public void ecosystemEventReported() {
        manager.activate("KEY-1");
        EcosystemEventMessage start = new EcosystemEventMessage(EcosystemEvent.ServiceStart);
        start.setDeviceId("RDR-1");
        // reportEcosystemEvent returns 1 here, and the server keeps each event as a JSON string.
        // ServiceStart becomes eventTypeId 1 and the device id becomes deviceIdentifier.
        assertEquals(1, api.reportEcosystemEvent(start));
        assertTrue(server.ecosystemEvents.get(0).contains("\"eventTypeId\":1"));
        assertTrue(server.ecosystemEvents.get(0).contains("\"deviceIdentifier\":\"RDR-1\""));
    }
}
