/*
 * Checks how PoketicClientDiagnostics turns an HTTP status (httpReason) or a thrown error
 * (transportReason) into a short reason code; httpReason gives null for the statuses it leaves out
 * of reports.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class PoketicClientDiagnosticsTest {
	@Test
	public void refusedInputIsNotReportedAndOtherStatusesAre() {
		// 400, 401 and 499 give null, while 404 and 408 from the same range still give a code, as
		// do 302 and 500; a code is http_ followed by the number.
		assertNull(PoketicClientDiagnostics.httpReason(400));
		assertNull(PoketicClientDiagnostics.httpReason(401));
		assertNull(PoketicClientDiagnostics.httpReason(499));
		assertEquals("http_404", PoketicClientDiagnostics.httpReason(404));
		assertEquals("http_408", PoketicClientDiagnostics.httpReason(408));
		assertEquals("http_302", PoketicClientDiagnostics.httpReason(302));
		assertEquals("http_500", PoketicClientDiagnostics.httpReason(500));
	}

	@Test
	public void transportErrorsMapToTheirReasons() {
		assertEquals("timeout", PoketicClientDiagnostics.transportReason(new SocketTimeoutException()));
		assertEquals("dns_failed", PoketicClientDiagnostics.transportReason(new UnknownHostException()));
		assertEquals("tls_failed", PoketicClientDiagnostics.transportReason(new SSLHandshakeException("bad")));
		assertEquals("connect_failed", PoketicClientDiagnostics.transportReason(new ConnectException()));
		// Each of the four IOException subclasses above gets its own code, a plain IOException
		// gets network_error, and an error that is not an IOException gets client_error.
		assertEquals("network_error", PoketicClientDiagnostics.transportReason(new IOException()));
		assertEquals("client_error", PoketicClientDiagnostics.transportReason(new IllegalStateException()));
	}
}
