/*
 * Sends one HTTP request per call on a background thread and reports the outcome to a callback on
 * the UI thread. A caller sets the path, method and callback through the chainable setters, then
 * calls send with a JSON object. Each send starts a fresh BCHttpTask. The task builds either a GET
 * with URL-encoded query parameters or a POST with a JSON body, and attaches the session cookies
 * kept in BCUtil. It decrypts the reply unless BCUtil.isDebug is true, then tells the callback of
 * a fault, an error or a result.
 */
package com.oblanor.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BCHttpService {
	
	private HttpRequestType _reqType = HttpRequestType.GET;
	private String _url;
	/**
	 * Must be set before send, because onPostExecute calls it without a null check.
	 */
	private BCHttpResultInterface _callback;
	
	
	public BCHttpService(){
	}
	
	public BCHttpService(String url, HttpRequestType reqType){
		this._reqType = reqType;
		this._url = url;
	}
	
	public BCHttpService setMethod(HttpRequestType type){
		_reqType = type;
		return this;
	}
	
	public BCHttpService setURL(String value){
		_url = value;
		return this;
	}
	
	public BCHttpService setCallback(BCHttpResultInterface callback){
		_callback = callback;
		return this;
	}
	
	/**
	 * A null params sends no query values or body. Each call runs its own task, so several sends
	 * can overlap and share one callback.
	 */
	public void send(JSONObject params){
		BCHttpTask task = new BCHttpTask(this, params);
		task.execute();
	}
	
	private class BCHttpTask extends AsyncTask<String, Integer, String>{

		private BCHttpService svc;
		private JSONObject params;
		/**
		 * Written in doInBackground and read in onPostExecute. Null means the request threw; a
		 * non-200 status leaves handler null and is reported through the reason phrase instead.
		 */
		HttpResponse rsp;
		BCHttpResultHandler handler;

		private BCHttpTask(BCHttpService _svc, JSONObject _params){
			svc = _svc;
			params = _params;
		}
		
		@Override
		protected String doInBackground(String ... params) {
			try
			{
				HttpRequestBase req = this.makeRequst();
				// Set on GET requests too, even though their parameters travel in the URL.
				req.setHeader("Content-type", "application/json");
				
				DefaultHttpClient client = new DefaultHttpClient();
				CookieStore cookie = BCUtil.getCookie();
				// The store is shared through BCUtil, so cookies from one reply go out with every
				// later request.
				if(cookie != null){
					client.setCookieStore(cookie);
				}
				
				rsp = client.execute(req);
				
				if( HttpStatus.SC_OK == rsp.getStatusLine().getStatusCode()){
					// Only a 200 reply replaces the shared cookie store.
					BCUtil.setCookie(client.getCookieStore());
					
					HttpEntity entity = rsp.getEntity();
					InputStream instream = entity.getContent();
					String ret = convertStreamToString(instream);
					instream.close();
					
					// Outside debug the reply is decrypted, mirroring makePostRequest, which
					// encrypts the body only outside debug.
					if(!BCUtil.isDebug()){
						ret = BCDesEncrypt.decrypt(ret);
					}
					// trim removes the newline that convertStreamToString adds after the last
					// line.
					handler = new BCHttpResultHandler(ret.trim());
				}
				client.getConnectionManager().shutdown();
			}
			catch(Exception ext){
				ext.printStackTrace();
				// reported as a failed call: no reply that could be read
				rsp = null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so the callbacks may touch views.
			if(rsp == null) {
				svc._callback.faultHandler("网络不给力,请检查网络");
			}
			else if(HttpStatus.SC_OK == rsp.getStatusLine().getStatusCode()){
				this.processResult();
			}
			else {
				svc._callback.faultHandler(rsp.getStatusLine().getReasonPhrase());
			}
		}
		
		private HttpRequestBase makeRequst() throws UnsupportedEncodingException{

			// Any type other than POST, including the default GET, builds a GET.
			return svc._reqType == HttpRequestType.POST ? makePostRequest() : makeGetRequest();
		}
		
		private HttpRequestBase makeGetRequest() throws UnsupportedEncodingException{
			StringBuffer paramBuffer = new StringBuffer();
			
			if(params != null){
				// For example, params {"a":1,"b":"x y"} give "a=1&b=x+y&" before the trailing "&"
				// is removed. Values on this path are never encrypted.
				for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
					String key = iterator.next();
					paramBuffer.append(key);
					paramBuffer.append("=");
					paramBuffer.append(URLEncoder.encode(String.valueOf(params.getString(key)), "UTF-8"));
					paramBuffer.append("&");
				}
			}
			// drop the trailing "&"
			if(paramBuffer.length() > 0){
				paramBuffer.deleteCharAt(paramBuffer.length() - 1);
			}

			// With null or empty params the URL ends in a bare "?". Constants.SERVER_URL is the
			// same value BCUtil.getHostURL returns for POST.
			String url = Constants.SERVER_URL + svc._url + "?" + paramBuffer.toString();
			return new HttpGet(url);
		}
		
		private HttpRequestBase makePostRequest() throws UnsupportedEncodingException{
			String url = BCUtil.getHostURL() + svc._url;
			HttpPost req = new HttpPost(url);

			if(params != null ){
				if( BCUtil.isDebug() ){
					req.setEntity(new StringEntity(params.toJSONString(), "UTF8"));
				}
				else{
					req.setEntity(new StringEntity(BCDesEncrypt.encrypt(params.toJSONString()), "UTF8"));
				}
			}
			return req;
		}
		
		/**
		 * Reads with the default charset and appends "\n" after every line, so the text ends in a
		 * newline. The stream is closed in finally, and a read error is rethrown to
		 * doInBackground, which reports it as a fault.
		 */
		private String convertStreamToString(InputStream is) throws IOException {

	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();

	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e;
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	    }
		
		/**
		 * An illegal login is checked first, so it wins over any other error in the same reply.
		 */
		private void processResult(){
			if(handler.illegalLogin()){
				svc._callback.errorHandler("用户失败，请重新登录");
			}
			else if(handler.hasError()){
				svc._callback.errorHandler(handler.getErrorDescription());
			}
			else{
				svc._callback.resultHandler(handler.getResult());
			}
		}
	}
	
	public static enum HttpRequestType{GET, POST};
}
