/*
 * Handles GET and POST by signing in to Azure AD with a username and password through ADAL, then
 * querying an OData v4 Web API with the resulting bearer token. doGet reads the authority and
 * resource URL from system properties and waits on a one-thread executor for the token. It then
 * hands the token to GetDataREST, which builds the query URL, sends it and parses a 200 response
 * as JSON. The servlet writes its context path and, when a result exists, that JSON.
 */
package com.melvelor.kb.adal;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.sling.commons.json.JSONObject;
import org.json.XML;

/**
 * Servlet implementation class KnowledgeArticlesServlet
 */
@WebServlet(name="KnowledgeArticlesServlet",urlPatterns ="/KnowledgeArticlesServlet")
public class KnowledgeArticlesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
      
    /**
     * @see HttpServlet#HttpServlet()
     */
    public KnowledgeArticlesServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String Resource = "https://crm-org.example";
		// GetDataREST reads crm.url again to build its request URL, so the token's resource and
		// the queried host both follow this property.
		Resource = System.getProperty("crm.url", Resource);
		String Authority = "https://login.windows.net/<tenant-id>/oauth2/authorize";
		Authority = System.getProperty("aad.authority", Authority);
		AuthenticationContext Authenticationcontext = null;
		AuthenticationResult Authenticationresult = null;
		ExecutorService service = null;
		org.json.JSONObject Result = null;
		try{
			 // The single thread runs ADAL's token request; finally shuts it down so it does not
			 // outlive the request.
			 service = Executors.newFixedThreadPool(1);

			// The false argument turns off authority validation.
			Authenticationcontext = new AuthenticationContext(Authority, false, service);
			Future<AuthenticationResult> futureRslt = Authenticationcontext.acquireToken(Resource,
					System.getProperty("aad.client", "<client-id>"),
					System.getProperty("aad.user", "<username>"),
					System.getProperty("aad.password", "<password>"), null);
			// get() blocks until the token arrives; a failed sign-in throws here, is caught below
			// and leaves Result null.
			Authenticationresult = futureRslt.get();
			
			// Requests the internalemailaddress of systemusers whose mxm_adjobfunction is null;
			// the null conditionvalue argument is not used by GetDataREST.
			Result = GetDataREST("systemusers","mxm_adjobfunction",null,"internalemailaddress",Authenticationresult);
		}catch(Exception ex ){
			ex.printStackTrace();
		}finally{
			service.shutdown();
		}
		      
		
		
		response.getWriter().append("Served at: ").append(request.getContextPath());
		if (Result != null) response.getWriter().append("\n" + Result);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST gives the same output as GET.
		doGet(request, response);
	}
	
	public org.json.JSONObject GetDataREST(String entityName,String conditionFieldName , String conditionvalue,String columnset,AuthenticationResult Authenticationresult){
		
		  HttpURLConnection conn =null;
		  JSONObject jRoot = new JSONObject();
		  try {
			 // Selects the given columns of records whose condition field is empty
			 String queryOptions = "?$select="+columnset+"&$filter="+conditionFieldName+" eq null";
			 
		  	  
              String resURL1;
				// For example, " systemusers " is trimmed, giving base +
				// "/api/data/v8.2/systemusers?$select=internalemailaddress&$filter=mxm_adjobfunction
				// eq null".
				resURL1 = System.getProperty("crm.url", "https://crm-org.example") + "/api/data/v8.2/" + entityName.trim() + queryOptions;

			  // Only spaces are encoded, so "eq null" becomes "eq%20null"; other characters pass
			  // through unchanged.
			  URL resURL = new URL(resURL1.replace(" ", "%20"));
			  conn = (HttpURLConnection) resURL.openConnection();
			  // This sets a 20-second connect limit only; no read timeout is set.
			  conn.setConnectTimeout(20000);
			  conn.setRequestProperty("OData-MaxVersion", "4.0");
			  conn.setRequestProperty("OData-Version", "4.0");
			  conn.setRequestProperty("Content-Type", "application/json");
			  conn.setRequestProperty("Authorization", "Bearer " + Authenticationresult.getAccessToken()); 
			  String sResultemail="";
			  
				 
			  // Any status other than 200, and any exception inside the try, leads to the null
			  // return below.
			  if (conn.getResponseCode() == 200)
			  {
				  // Success
				  BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
				  // IOUtils reads the whole body into one string, which is then parsed as an
				  // org.json object.
				  String output = IOUtils.toString(br);
				  return new org.json.JSONObject(output);
			  }
		  }catch ( Exception e){
			  
		  }
		  return null;

			
	}

}
