/*
 * Tests the client-data path when the app is started with a URL: a local HTTP server on a free
 * port serves a zip or fails, and the tests check the files unzipped under urbanworld, the
 * password dialogs, and that the app view appears and finishes loading afterwards. serve stores
 * the server in a field so the @After method can stop it.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.meldabex.urbanworld.model.UWData;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app opened with a URL downloads client data, unzips it and asks for its password. */
public class ClientDataTest extends AppTest {

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private String serve(byte[] body) throws Exception {
		return serve(body, false);
	}

	/** Serves the body; cut sends half of it in chunks, then the connection drops. */
	private String serve(byte[] body, boolean cut) throws Exception {
		// Port 0 lets the system pick a free port; serve then builds the URL from the port it got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client.mgiuw", exchange -> {
			// With HttpServer, a length of -1 means no body (used for the 404) and 0 means chunked
			// output (used for the cut case).
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : cut ? 0 : body.length);
			if (body != null) {
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, cut ? body.length / 2 : body.length);
				out.flush();
				// Throwing after half the bytes aborts the exchange, so the client sees the stream
				// end early instead of a finished response.
				if (cut) throw new java.io.IOException("connection dropped");
				out.close();
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/client.mgiuw";
	}

	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			// Each entry holds a short text, so every unzipped file is non-empty.
			zip.write(("contents of " + name).getBytes("US-ASCII"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private AlertDialog waitForAlert(String title) {
		// Polls until the newest dialog is a showing AlertDialog with exactly this title.
		assertTrue(title, host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}, 2000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private File urbanworld(String name) {
		return new File(Environment.getExternalStorageDirectory(), "urbanworld" + File.separator + name);
	}

	@Test
	public void downloadsUnzipsAndRefusesAWrongPasswordThenCancelShowsTheApp() throws Exception {
		// The "../" entry would land outside the urbanworld folder; the assertions below check
		// that it was not written there.
		String url = serve(zip("data.sqlite", "logo.png", "../escaped.txt", "maps/inner.png"));
		host = new Host("tablet", url, System.out);

		AlertDialog ask = waitForAlert("Open MGIUW File");
		assertTrue(urbanworld("data.sqlite").exists());
		assertTrue(urbanworld("logo.png").exists());
		assertTrue(urbanworld("maps/inner.png").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());
		// The downloaded archive itself is not left in storage, and no app view exists while the
		// password is being asked for.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "client.mgiuw").exists());
		assertNull(host.view());

		((EditText) shadowOf(ask).getView()).setText("guess");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog retry = waitForAlert("Password Incorrect");
		// A wrong password leaves the client data inactive.
		assertFalse(UWData.clientDataActive());

		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.frames(2);
		// Cancelling the retry removes the unzipped data, then the normal app is shown and
		// finishes loading.
		assertFalse(urbanworld("data.sqlite").exists());
		assertNotNull(host.view());
		assertTrue(host.waitFor(() -> UWData.loadProgress() >= 1f, 600));
	}

	@Test
	public void aFailedDownloadShowsTheApp() throws Exception {
		host = new Host("phone", serve(null), System.out);
		assertTrue(host.waitFor(() -> host.view() != null, 2000));
		// A 404 still leads to the app view, with exactly one dialog shown along the way.
		assertEquals(1, (int) ShadowDialog.getShownDialogs().size());
		assertTrue(host.waitFor(() -> UWData.loadProgress() >= 1f, 600));
	}

	@Test
	public void aDownloadThatBreaksOffShowsTheApp() throws Exception {
		host = new Host("phone", serve(zip("data.sqlite", "logo.png"), true), System.out);
		assertTrue(host.waitFor(() -> host.view() != null, 2000));
		assertEquals(1, (int) ShadowDialog.getShownDialogs().size());
		// A broken-off download is not kept as client.mgiuw.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "client.mgiuw").exists());
		assertTrue(host.waitFor(() -> UWData.loadProgress() >= 1f, 600));
	}
}
