/*
 * Runs one SOQL query, queryAll or queryMore request against the partner SOAP endpoint and
 * collects the parsed rows into a RecordGroup. The constructors capture the endpoint URL and
 * session id, either from a SalesforceConnection or as raw strings. Either run entry point starts
 * a monitor task and calls executeQuery, then posts completion to the callback on the UI thread
 * and sets finished. executeQuery fills an XML envelope template and posts it through a gzip-aware
 * HttpClient. It streams the reply into QueryResponseParser, follows query locators when
 * retrieveAllRecords is set, and reconnects and retries when the session has expired.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.InputStream;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Extends Job so it can be scheduled with progress reporting, and implements Runnable so it can
 * also be run directly with the monitor given to setMonitor.
 */
public class QueryExecutor extends Job implements Runnable {

	/**
	 * When true, executeQuery copies the raw response bytes to standard output through a
	 * TeeInputStream while the parser reads them.
	 */
	private boolean debugQueryResponse = false;
	
	/**
	 * executeQuery replaces ${SessionId}, ${BatchSize} and ${Query} in this envelope by plain text
	 * substitution; ${Query} receives the XML-escaped SOQL text.
	 */
	private static final String QUERY_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">   <env:Header>       <SessionHeader xmlns=\"urn:partner.soap.sforce.com\">           <sessionId>${SessionId}</sessionId>       </SessionHeader>       <QueryOptions xmlns=\"urn:partner.soap.sforce.com\">           <batchSize>${BatchSize}</batchSize>       </QueryOptions>   </env:Header>   <env:Body>       <m:query xmlns:m=\"urn:partner.soap.sforce.com\" xmlns:sobj=\"urn:sobject.partner.soap.sforce.com\">           <m:queryString>${Query}</m:queryString>       </m:query>   </env:Body></env:Envelope>"; //$NON-NLS-1$
	/**
	 * Same envelope as the query template except that the body operation is queryAll.
	 */
	private static final String QUERY_ALL_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">   <env:Header>       <SessionHeader xmlns=\"urn:partner.soap.sforce.com\">           <sessionId>${SessionId}</sessionId>       </SessionHeader>       <QueryOptions xmlns=\"urn:partner.soap.sforce.com\">           <batchSize>${BatchSize}</batchSize>       </QueryOptions>   </env:Header>   <env:Body>       <m:queryAll xmlns:m=\"urn:partner.soap.sforce.com\" xmlns:sobj=\"urn:sobject.partner.soap.sforce.com\">           <m:queryString>${Query}</m:queryString>       </m:queryAll>   </env:Body></env:Envelope>"; //$NON-NLS-1$
	/**
	 * For the next batch, the ${Query} slot carries the query locator returned by the previous
	 * batch instead of SOQL text.
	 */
	private static final String QUERY_MORE_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">   <env:Header>       <SessionHeader xmlns=\"urn:partner.soap.sforce.com\">           <sessionId>${SessionId}</sessionId>       </SessionHeader>       <QueryOptions xmlns=\"urn:partner.soap.sforce.com\">           <batchSize>${BatchSize}</batchSize>       </QueryOptions>   </env:Header>   <env:Body>       <m:queryMore xmlns:m=\"urn:partner.soap.sforce.com\" xmlns:sobj=\"urn:sobject.partner.soap.sforce.com\">           <m:queryLocator>${Query}</m:queryLocator>       </m:queryMore>   </env:Body></env:Envelope>"; //$NON-NLS-1$

	private String url = null;
	private String sessionId = null;
	/**
	 * Holds SOQL text, or a query locator in queryMore mode; executeQuery overwrites it with each
	 * new locator while chaining batches.
	 */
	private String query = null;
	/**
	 * Passed into each parser and replaced by the group that parse returns, so after chaining it
	 * is the group from the last batch parsed.
	 */
	private RecordGroup recordGroup = null;
	private QueryResponseParser parser = null;
	/**
	 * Message of the last QueryExecutionException from the parser; transport errors are not stored
	 * here.
	 */
	private String faultString = null;
	private QueryExecutorCallback callback = null;
	/**
	 * Read only by the no-argument run(); run(IProgressMonitor) uses its argument instead.
	 */
	private IProgressMonitor monitor;
	/**
	 * Selects the queryMore template and the job name; executeQuery sets it to true when it
	 * follows a locator.
	 */
	private boolean queryMore = false;
	/**
	 * Sent as text in QueryOptions, so a change made through setBatchSize only affects requests
	 * built after the call.
	 */
	private int batchSize = 1000;
	/**
	 * Set in the finally block of run, so it becomes true after success, cancellation, a parse
	 * fault or an exception.
	 */
	private boolean finished = false;
	private boolean retrieveAllRecords = false;
	/**
	 * Used to reconnect when the session has expired; assigned by the connection-based
	 * constructors and by setConnection.
	 */
	private SalesforceConnection connection;
	/**
	 * Recreated at the start of every executeQuery call, including each recursive call for later
	 * batches or retries.
	 */
	private QueryExecutorResponse queryExecutorResponse = null;
	private boolean queryAll;
	
	/**
	 * Fetches a further batch: the locator fills the query slot, queryMore is true, and
	 * recordGroup is the existing group handed on to the parser.
	 */
	public QueryExecutor(SalesforceConnection connection, RecordGroup recordGroup, String queryLocator) {
		this(connection.getSession().getPartnerUrl(), connection.getSession().getSessionId(), queryLocator, true);
		this.connection = connection;
		this.recordGroup = recordGroup;
	}
	
	/**
	 * Delegates with retrieveAllRecords false, so only the first batch is fetched.
	 */
	public QueryExecutor(SalesforceConnection connection, String query, boolean queryAll) {
		this(connection, query, false, queryAll);
	}
	
	public QueryExecutor(SalesforceConnection connection, String query, boolean retrieveAllRecords, boolean queryAll) {
		this(connection.getSession().getPartnerUrl(), connection.getSession().getSessionId(), query, false);
		this.connection = connection;
		this.retrieveAllRecords = retrieveAllRecords;
		this.queryAll = queryAll;
	}
	
	/**
	 * The job name depends on the mode; no connection is stored, so setConnection is the only way
	 * to add one later.
	 */
	public QueryExecutor(String url, String sessionId, String query, boolean queryMore) {
		super(queryMore ? "Fetching Next Batch of Records" : "Executing Soql");  //$NON-NLS-1$//$NON-NLS-2$
		this.queryMore = queryMore;
		this.url = url;
		this.sessionId = sessionId;
		this.query = query;
	}
	
	/**
	 * Refreshes the session id and URL from the connection so that a retry after reconnect sends
	 * the new session.
	 */
	protected void setConnection(SalesforceConnection sfConnection) {
		connection = sfConnection;
		sessionId = sfConnection.getSession().getSessionId();
		url = sfConnection.getSession().getPartnerUrl();
	}

	public QueryExecutorCallback getCallback() {
		return callback;
	}
	
	public boolean isRetrieveAllRecords() {
		return retrieveAllRecords;
	}
	
	public void setRetrieveAllRecords(boolean retrieveAllRecords) {
		this.retrieveAllRecords = retrieveAllRecords;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	@Override
	public IStatus run(IProgressMonitor monitor)  {
		long time = System.currentTimeMillis();
		if (queryMore) {
			monitor.beginTask("Fetching Next Batch of Records", 100);
		} else {
			monitor.beginTask("Executing query " + this.query, 100);
		}
		try {
			executeQuery(monitor);
		} finally {
			if (callback!= null) {
				// Reports recordGroup as it stands after executeQuery, which includes any chained
				// batches, together with the elapsed milliseconds measured from the start of run.
				UiUtils.runOnUiThread(()->{
					callback.queryExecutionCompleted(recordGroup, System.currentTimeMillis() - time);
				});
			}
			finished = true;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Builds and posts one request, parses the reply into recordGroup, and recurses for further
	 * batches or after a reconnect. The returned status is CANCEL_STATUS when the monitor is
	 * cancelled, otherwise OK_STATUS.
	 */
	protected IStatus executeQuery(IProgressMonitor monitor) {
		queryExecutorResponse = new QueryExecutorResponse();

		HttpClient httpClient = getHttpClient();
		
		// queryMore wins over queryAll: with both flags true the queryMore template is used.
		String requestTemplate = queryMore ? 
				QUERY_MORE_REQUEST_TEMPLATE : (queryAll ? QUERY_ALL_TEMPLATE : QUERY_REQUEST_TEMPLATE);
		
		// The batch size is sent as text, 1000 becoming "1000"; the query is XML-escaped, so a
		// filter such as Amount < 5 is sent with &lt; in place of the bracket.
		String queryRequest =  StringUtils.replace(requestTemplate, "${SessionId}", sessionId); //$NON-NLS-1$
		queryRequest = StringUtils.replace(queryRequest, "${BatchSize}", batchSize + ""); //$NON-NLS-1$ //$NON-NLS-2$
		queryRequest = StringUtils.replace(queryRequest, "${Query}", StringEscapeUtils.escapeXml(query)); //$NON-NLS-1$

		HttpPost post = null;
		try {
			post = new HttpPost(url);
			StringEntity requestEntity = new StringEntity(queryRequest, "UTF-8"); //$NON-NLS-1$
			post.setEntity(requestEntity);
			post.setHeader("Content-Type", "text/xml");  //$NON-NLS-1$//$NON-NLS-2$
			post.setHeader("SOAPAction", "query");  //$NON-NLS-1$//$NON-NLS-2$

			HttpResponse response = httpClient.execute(post);

			// Cancellation is checked only after the HTTP call returns; the request itself is not
			// interrupted.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			HttpEntity entity = response.getEntity();
			// With no response entity nothing is parsed, and the unchanged recordGroup is stored
			// in the response below.
			if (entity != null) {
				InputStream responseStream = null;
				if (debugQueryResponse) {
					responseStream  = new TeeInputStream(((BasicManagedEntity) entity).getContent(), System.out);
				} else {
					responseStream = ((BasicManagedEntity) entity).getContent();
				}

				try {
					// A new parser is built for each batch and receives the current recordGroup,
					// the callback and the mode flags.
					this.parser = new QueryResponseParser(queryExecutorResponse, callback, recordGroup, queryMore, queryAll);
					recordGroup = parser.parse(responseStream, monitor);
					
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					
					// A non-empty locator means more rows remain. Each further batch runs a nested
					// executeQuery with the new locator, so a result returned in three batches
					// nests three calls. Each call replaces queryExecutorResponse, so the outer
					// call then stores recordGroup on the newest response.
					if (retrieveAllRecords && recordGroup != null && StringUtils.isNotEmpty(recordGroup.getQueryLocator())){
						queryMore = true;
						query = recordGroup.getQueryLocator();
						executeQuery(monitor);
					}
				} catch (QueryExecutionException e) {
					// A fault reported by the parser marks the response as failed, and control
					// still reaches setRecordGroup below.
					faultString = e.getMessage();
					queryExecutorResponse.setSuccess(false);
					queryExecutorResponse.setErrorMessage(faultString);
				}
			}
		} catch (SessionExpiredException e) {
			connection.reconnect();
			setConnection(connection);
			return executeQuery(monitor);
		} catch (Throwable e) {
			UiUtils.logError(e);
			UiUtils.runOnUiThread(() -> {
				if (callback != null) {
					callback.queryExecutionFailed("Error Executing Query:" + e.getMessage()); //$NON-NLS-1$
				}
			});
			return Status.OK_STATUS;
		}
		
		// Reached after a successful parse, after a parse fault and when there is no entity; the
		// cancel and exception paths return before it.
		queryExecutorResponse.setRecordGroup(recordGroup);

		return Status.OK_STATUS;
	}

	public QueryExecutorResponse getQueryExecutorResponse() {
		return queryExecutorResponse;
	}

	public void setCallback(QueryExecutorCallback collector) {
		this.callback = collector;
	}

	/**
	 * Builds a new client on every call, which asks for gzip and transparently decompresses gzip
	 * replies; it is protected so a subclass can supply another client.
	 */
	protected HttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) {
				// Leaves an Accept-Encoding header that was already on the request untouched.
				if (!request.containsHeader("Accept-Encoding")) { //$NON-NLS-1$
					request.addHeader("Accept-Encoding", "gzip"); //$NON-NLS-1$//$NON-NLS-2$
				}
			}
		});

		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response, final HttpContext context) {
				HttpEntity entity = response.getEntity();
				// Only the first gzip element matters: the entity is wrapped once, so the parser
				// reads decompressed bytes.
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) { //$NON-NLS-1$
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});
		return client;
	}

	/**
	 * Standalone harness: switches commons-logging to SimpleLog with HttpClient wire debugging,
	 * runs one query directly, and prints each fetched record, the elapsed time and any fault
	 * string.
	 */
	public static void main(String[] args) {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog"); //$NON-NLS-1$//$NON-NLS-2$
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");          //$NON-NLS-1$//$NON-NLS-2$
		System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");  //$NON-NLS-1$//$NON-NLS-2$
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");  //$NON-NLS-1$//$NON-NLS-2$

		final String doc = null;

		String query11 = "select Account__c, Name, Account__r.Account_CSN__c, Account__r.Name, account__r.owner.name, account__r.owner.createdby.name, (select Amount__c, Approved_Amount__c from SFDC_Budget_Entries__r) from Budget__c"; //$NON-NLS-1$
		String query10 = "SELECT Account__r.Name name, MAX(allocated_amount__c) max, MIN(allocated_amount__c) min FROM Budget__c GROUP BY Account__r.Name limit 2"; //$NON-NLS-1$
		String query9 = "select name from account limit 1000"; //$NON-NLS-1$
		String query8 = "SELECT Account.Name n, MAX(Amount) max, MIN(Amount) min FROM Opportunity GROUP BY Account.Name limit 1000"; //$NON-NLS-1$
		String query12 = "select Account_Action__c, Account_CSN__c, Description, Account_EC_Status__c, Fax, Id, Account_Local_Name__c, Name, AccountNumber, Phone, Account_Row_ID__c, Site, Type, Account_Type__c, Active__c, Address1__c, Address2__c, Address3__c, Alias__c, AnnualRevenue, BatchID__c, BillingCity, BillingCountry, BillingState, BillingStreet, BillingPostalCode, Bus_Plan_Received_Date__c, CPM_Admin__c, CPM_Admin_User__c, City__c, Company_Registration_Number__c, Country_Picklist__c, Country__c, County__c, CreateFlag__c, Current_Partner_Account_CSN__c, Current_Partner_AccountId__c, Customer_Account_Group__c, Customer_Name__c, IsCustomerPortal, CustomerPriority__c, DUNS_Domestic_Ultimate__c, DUNS_Global_Ultimate__c, DUNS_Number__c, DNB_Master__c, DUNS_Parent_HQ__c, Download_Export_Control_Check_Date__c, Email__c, NumberOfEmployees, Event_Name__c, Export_Control_Notes__c, Export_Control_Status__c, Funds_Approver__c, Geo__c, Geocode_Status__c, Global_Agreement__c, Group__c, Individual_Flag__c, Industry, Integration_Error_Message__c, Integration_Status__c, Named_Account_Child__c, Named_Account_Grand_Child__c, Is_Partner_Certified__c, IsInternal_Origin__c, IsOnline_Renewal__c, IsOwnerUpdated__c, IsProspect__c, IsServiceCenter__c, IsSupportCenter__c, Language_Code__c, Lead_Priority__c, Lead_Sales_Team__c, Legacy_Created_By__c, Legacy_Created_Date__c, Legacy_Last_Updated_By__c, Legacy_Last_Updated_Date__c, Legacy_Source__c, Local_Language_Name__c, Lon__c, Mark_for_Deletion__c, Sec_Account_CSN__c, SEC_Account_Name__c, Sec_Address1__c, Sec_Address2__c, Sec_Address3__c, SEC_City__c, Sec_Country__c, Sec_County__c, Sec_Owner__c, Sec_State__c, Sec_Zip_Postal__c, Named_Account__c, Named_Account_Group__c, Img_Child_of_Named_Account__c, Notify_Language__c, NumberofLocations__c, Operation_Hours__c, ParentId, Parent_Named_Account_Group__c, Parent_Sales_Org__c, IsPartner, Partner_Engagement__c, Partner_Flag__c, Partner_Hierarchy__c, Partner_Support_Prov_Flag__c, Partner_Type__c, Platinum_Subscription_Counts__c, Premium_Subscription_Status__c, Pricing_Type__c, Pricing_group__c, Primary_Partner_Program__c, Primary_Position_ID__c, RFR_Email_Addr__c, RFR_Flag__c, Registration_Number__c, Renewal_Phone_Num__c, Renewal_URL__c, SAP_Short_Local_Name__c, SAP_Short_Name__c, SLA__c, SLAExpirationDate__c, SLASerialNumber__c, SV_Status__c, Sales_Region__c, Selling_Approach__c, ShippingCity, ShippingCountry, ShippingState, ShippingStreet, ShippingPostalCode, State_Province__c, Status__c, Sub_Region__c, Support_Contact__c, Support_Provision_Flag__c, Supress_Renewal_Messaging__c, SyncStateProvince__c, Time_Zone__c, TrilliumOverrideFlag__c, UpsellOpportunity__c, VAR_Contact_Language__c, VAT_Registration_Number__c, Verification_Error_Message__c, Verification_Status__c, Verification_User_Action__c, Website, Zip_Postal__c, ispartner__c, lat__c from Account limit 100"; //$NON-NLS-1$
		String query = query12;
		long t = System.currentTimeMillis();
		QueryExecutor processor = new QueryExecutor("https://cs3-api.salesforce.com/services/Soap/u/21.0/ORG_ID", "SESSION_ID", query, false); //$NON-NLS-1$ //$NON-NLS-2$
		processor.setCallback(new QueryExecutorCallback() {
			public void recordFetched(RecordGroup recordGroup, Record record) {
				System.out.println("Record Fetched: " + record); //$NON-NLS-1$
			}

			@Override
			public void queryExecutionFailed(String errorMessage) {
			}

			@Override
			public void queryExecutionCompleted(RecordGroup recordGroup, long elapsedTime) {
			}

			@Override
			public void recordGroupCreated(RecordGroup recordGroup) {
			}
		});
		processor.run(null);
		System.out.println("Time taken " + (System.currentTimeMillis() - t)); //$NON-NLS-1$

		System.out.println("Fault is " + processor.getErrorMessage());
	}

	/**
	 * Only parser faults appear here; errors from the HTTP call reach the callback instead.
	 */
	private String getErrorMessage() {
		return faultString;
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Runnable entry point: uses the monitor from setMonitor, or a NullProgressMonitor if none was
	 * set, and rethrows any exception wrapped in a SystemException.
	 */
	public void run() {
		try {
			run(monitor == null ? new NullProgressMonitor() : monitor);
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}
	
	/**
	 * Becomes true once run has completed, whether it succeeded, was cancelled or threw, so
	 * callers can poll for completion.
	 */
	public boolean isFinished() {
		return finished;
	}
}
