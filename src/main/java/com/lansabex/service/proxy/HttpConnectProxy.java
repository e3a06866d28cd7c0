package com.lansabex.service.proxy;

import android.content.Context;

import com.lansabex.service.messages.AppLog;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;
import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;
import com.trilead.ssh2.crypto.Base64;
import com.trilead.ssh2.transport.ClientServerHello;
import com.trilead.ssh2.transport.TransportManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * HTTP proxy implementation.
 */
public class HttpConnectProxy implements ProxyData {
	private final String host;
	private final int port;
	public Socket socket;
	private final String user;
	private final String password;
	private final String authorization;
	private boolean skipResponse = false;
	private Context context;
	
	

	public HttpConnectProxy(String host, int port, String username, String password, String authorization, boolean skipResponse, Context context) {
		if (host == null) {
			throw new IllegalArgumentException(StringDecryptor.decrypt(""));
		}
		if (port < 0) {
			throw new IllegalArgumentException(StringDecryptor.decrypt(""));
		}

		this.host = host;
		this.port = port;
		this.user = username;
		this.password = password;
		this.authorization = authorization;
		this.skipResponse = skipResponse;
		this.context = context;
	}
	
	
	private String buildConnectRequest(String host, int port)
	{
		String req = null;
		if (authorization != null)
		{
			req = ProxyUtils.expandTemplate(host, port, authorization);
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecryptor.decrypt(""));
			sb.append(host);
			sb.append(':');
			sb.append(port);
			sb.append(StringDecryptor.decrypt(""));
			if ((this.user != null) && (this.password != null)) {
				String credentials = user + 
						StringDecryptor.decrypt("") + 
						password;

				char[] encoded;
				try {
					encoded = Base64.encode(credentials.getBytes(StringDecryptor.decrypt("")));
				} catch (UnsupportedEncodingException e1) {
					encoded = Base64.encode(credentials.getBytes());
				}
				sb.append(StringDecryptor.decrypt(""));
				sb.append(encoded);
				sb.append("\r\n");
			}
			sb.append("\r\n");
			req = sb.toString();
		}
		return req;
	}

	@Override
	public void close() {
		if (socket == null) {
			return;
		}

		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public Socket openConnection(String hostname, int port, int timeout, int readTimeout) throws IOException {
		this.socket = new Socket();
		InetAddress addr = TransportManager.createInetAddress(host);
		socket.connect(new InetSocketAddress(addr, this.port), timeout);
		socket.setSoTimeout(readTimeout);

		

		String request = buildConnectRequest(hostname, port);
		if (ProxyUtils.isVpnActive(context))
		{
			AppLog.logMessage(StringDecryptor.decrypt(""));
			throw new IOException(StringDecryptor.decrypt(""));
		}
		AppLog.logResource(R.string.state_proxy_inject);
		OutputStream outStream = socket.getOutputStream();
		if (!ProxyUtils.writeWithDelays(request, outStream))
		{
			try {
				outStream.write(request.getBytes(StringDecryptor.decrypt("")));
			} catch (UnsupportedEncodingException e) {
				outStream.write(request.getBytes());
			}
			outStream.flush();
		}
		
		if (skipResponse)
			return socket;
		
		
		/* Now parse the HTTP response */

		byte[] buffer = new byte[1024];
		InputStream stream = socket.getInputStream();

		int len = ClientServerHello.readLineRN(stream, buffer);

		String httpResponse;

		try {
			httpResponse = new String(buffer, 0, len, StringDecryptor.decrypt(""));
		} catch (UnsupportedEncodingException e) {
			httpResponse = new String(buffer, 0, len);
		}
		
		if (httpResponse.contains(StringDecryptor.decrypt("")))
		{
			httpResponse = new String(new byte[] {});
			try 
			{
				Thread.sleep(500);
			} 
			catch (InterruptedException e) {}
		}
		AppLog.logMessage(StringDecryptor.decrypt("") + 
				httpResponse + 
				StringDecryptor.decrypt(""));
		String response = httpResponse;
		while ((len = ClientServerHello.readLineRN(stream, buffer)) != 0) {
			response += "\n";
			try {
				response += new String(buffer, 0, len, StringDecryptor.decrypt(""));
			} catch (UnsupportedEncodingException e) {
				response += new String(buffer, 0, len);
			}
		}
		if (!response.isEmpty())
			AppLog.logInfo(response);

		if (!httpResponse.startsWith(StringDecryptor.decrypt("")))
			throw new IOException(StringDecryptor.decrypt(""));

		if ((httpResponse.length() < 14) || (httpResponse.charAt(8) != ' ')
				|| (httpResponse.charAt(12) != ' '))
			throw new IOException(StringDecryptor.decrypt(""));

		int errorCode = 0;

		try {
			errorCode = Integer.parseInt(httpResponse.substring(9, 12));
		} catch (NumberFormatException ignored) {
			throw new IOException(StringDecryptor.decrypt(""));
		}

		if ((errorCode < 0) || (errorCode > 999))
			throw new IOException(StringDecryptor.decrypt(""));

		if (errorCode != 200)
			throw new HTTPProxyException(httpResponse.substring(13), errorCode);

		/* OK, we have success! Return socket for later use. */
		return this.socket;
	}
	
}
