/*
 * Fetches account and media settings from a remote init call and applies them to the Linphone
 * core. startInit reads the stored credentials and API domain from the "SaveUserDetails"
 * preferences, sets the activity's initStarted flag and runs InitTask. The task's background step
 * sends the init request and stores the raw reply in the shared apiResponse field. onPostExecute
 * then parses that reply on the UI thread: when Result is "0" it replaces the first proxy config
 * and sets bitrate, encryption, STUN and codecs through UserSession and applyCodecs. Otherwise it
 * falls back to a blocked check or a network dialog.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import api.ApiClient;

import session.UserSession;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.NatPolicy;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.settings_new.AccountConfigurator;

public class AccountInitializer {
	/**
	 * Assigned only in startInit; onPostExecute dereferences it, so a task must be started through
	 * startInit for this to be set.
	 */
	private UserSession settings;
	/**
	 * Written by doInBackground and read by onPostExecute, which AsyncTask runs in that order. If
	 * sendRequest throws IOException, the field keeps its earlier value, starting as an empty
	 * string that makes JSON parsing fail.
	 */
	String apiResponse = "";
	/**
	 * Only the exact value "yes" selects the request carrying the stored username and device
	 * details; any other value sends the fixed default username.
	 */
	String ispFlag = "";
	/**
	 * Removes only the first proxy config and its auth info. The auth info is found before the
	 * proxy is removed. Does nothing when no core or no proxy config exists.
	 */
	public void clearAccount() {
		Core core = CoreHolder.getCore();
		// The length check is what makes prxCfg[0] below valid; with no core or an empty list the
		// method returns without changes.
		if(core!=null && core.getProxyConfigList().length>0) {ProxyConfig[] prxCfg = core.getProxyConfigList();
		ProxyConfig prxCfg0 = prxCfg[0];
		prxCfg0.getRoutes();
		AuthInfo info = prxCfg0.findAuthInfo();
		core.removeProxyConfig(prxCfg0);
		if (info != null) {
			core.removeAuthInfo(info);
		}
		}
	}

	/**
	 * Returns the network operator name with whitespace removed and then every non-letter removed.
	 * It falls back to "tempnetwork" when the name is null or empty or the lookup throws. Example:
	 * "Net 4G-One" becomes "Net4G-One", then "NetGOne"; a name with no letters, such as "123",
	 * yields an empty string.
	 */
	public String getCarrierName(Context context) {
		String name="tempnetwork";
		try{
			final TelephonyManager manager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			if(carrierName!=null) {
				if (!carrierName.isEmpty()) {
					name = carrierName.replaceAll("\\s", "");;
				}
			}

		}catch(Exception ex){
			//ignore
		}
		return name.replaceAll("[^A-Za-z]+", "");
	}

	 InitTask initTask;
	 public class InitTask extends AsyncTask<Void, Void, Void> {
	 	Context context;
	 	String username;
		 String password;
	 	String domain;

		 public InitTask(Context context, final String username, final String password, final String domain){
		 	this.context=context;
		 	this.username=username;
			 this.password=password;
		 	this.domain=domain;
		 }
		 
		 @Override
		protected void onPreExecute() {
		  	
		}

		 @Override
		protected Void doInBackground(Void... params) {
		 	// ispFlag is the outer field set by startInit before this task is executed.
		 	if(ispFlag.equals("yes")){
				ApiClient apiRequest = new ApiClient();
				try {
					// The double-brace map is an anonymous HashMap subclass capturing username and
					// context; domain is the target passed to sendRequest.
					apiResponse= apiRequest.sendRequest(domain,new HashMap<String, String>() {{ put("method","init");put("returnformat","json");put("username",username);put("isp",getCarrierName(context));put("app_version","5094");put("android_os", android.os.Build.VERSION.RELEASE);}});
				} catch (IOException e)
				{e.printStackTrace();}
			}else{
				ApiClient apiRequest = new ApiClient();
				try {
					apiResponse= apiRequest.sendRequest(domain,new HashMap<String, String>() {{ put("method","init");put("returnformat","json");put("username","defaultuser");}});
				} catch (IOException e)
				{e.printStackTrace();}
			}
			return null;
		}
		
		 @Override
		protected void onPostExecute(Void result){
		 		// Cleared before any branch so the flag is reset whether the reply is configured,
		 		// rejected, or null.
		 		LinphoneActivity.initStarted = false;
		 		if(apiResponse!=null) {
					try {
						try {

							// Every getString below throws JSONException on a missing key, so one
							// absent field skips all configuration and jumps to the blocked check.
							JSONObject jObj = new JSONObject(apiResponse);
							final String resultStr= jObj.getString("Result");
							// Any Result other than "0" leaves the account and media settings
							// untouched and shows nothing.
							if (resultStr.equals("0")) {

								final String cbVal = jObj.getString("CB");
								final String cValue = jObj.getString("C");
								final String realm = jObj.getString("domain");
								final String proxy = jObj.getString("proxy");
								final String stun = jObj.getString("stun");
								final String enVal = jObj.getString("en");
                                final String chVal = jObj.getString("ch");

								// only checked for presence
								jObj.getString("rt");

								String uPassword;
								String uName;

								// Credentials are read again from preferences rather than from the
								// task's fields; a missing entry yields "N/A".
								SharedPreferences preferences = context.getSharedPreferences("SaveUserDetails", 0);
								uPassword=preferences.getString("uPassword", "N/A");
								uName=preferences.getString("mNumber", "N/A");

								// Runs before configureAccount, so the previous first proxy config
								// and its auth info are gone before the new account is added.
								clearAccount();

								final TransportType transport = TransportType.Tls;
								AccountConfigurator accountConfigurator = new AccountConfigurator(); 
								accountConfigurator.setContext(context);
								// Transport is fixed to TLS; realm, proxy and stun come straight
								// from the reply.
								accountConfigurator.configureAccount( uName, uName , uPassword,  uName, null, realm, proxy, transport,  stun);

									// Maps the CB code to a bitrate limit: "1"→10, "2"→15, "3"→20,
									// "4"→36, "5"→64, "6"→128. Any other code leaves the current
									// limit unchanged.
									if(cbVal.equals("1")){
										settings.setCodecBitrateLimit(10);
									}else if(cbVal.equals("2")){
										settings.setCodecBitrateLimit(15);
									}else if(cbVal.equals("3")){
										settings.setCodecBitrateLimit(20);
									}else if(cbVal.equals("4")){
										settings.setCodecBitrateLimit(36);
									}else if(cbVal.equals("5")){
										settings.setCodecBitrateLimit(64);
									}else if(cbVal.equals("6")){
										settings.setCodecBitrateLimit(128);
									}

							
								// Matches are case-sensitive; an unrecognised value leaves the
								// current media encryption as it is.
								if(enVal.equals("0")){//	no
									settings.setMediaEncryption(org.linphone.core.MediaEncryption.None);
								}else if(enVal.equals("zrtp")){//	ZRTP
									settings.setMediaEncryption(org.linphone.core.MediaEncryption.ZRTP);
								}else if(enVal.equals("srtp")){//	sRTP
									settings.setMediaEncryption(org.linphone.core.MediaEncryption.SRTP);
								}else if(enVal.equals("dtls")){//	DTLS
									settings.setMediaEncryption(org.linphone.core.MediaEncryption.DTLS);
								}


							 	   // "0" sets an empty STUN server. Any other value is not used as
							 	   // a host: the realm becomes the STUN server instead. Both
							 	   // branches create a fresh NatPolicy, attach it to proxy config
							 	   // 0, then set its server.
							 	   if(stun.equals("0")){
										org.linphone.core.Core lc = org.lanvolia.CoreHolder.getCore();
										settings.setStunServer("");
										ProxyConfig prxcfg =  lc.getProxyConfigList()[0];
										prxcfg.getNatPolicy();
										NatPolicy nt = lc.createNatPolicy();
										prxcfg.setNatPolicy(nt);
										nt.setStunServer("");
									}else{
										org.linphone.core.Core lc = org.lanvolia.CoreHolder.getCore();
										  settings.setStunServer(realm);
										   ProxyConfig prxcfg =  lc.getProxyConfigList()[0];
										   prxcfg.getNatPolicy();
										   NatPolicy nt = lc.createNatPolicy();
										   prxcfg.setNatPolicy(nt);
										   nt.setStunServer(realm);
									   }

								// Each code enables exactly one payload type except "9", which
								// enables PCMU, PCMA and G729 together. An unknown code calls
								// nothing, so codec state is left as it was.
								org.linphone.core.Core lc = CoreHolder.getCore();
								if(cValue.equals("9")) {//PCMU, PCMA and G729
									applyCodecs(context, lc, true, true, true, false, false, false, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("1")) {//PCMU
									applyCodecs(context, lc, true, false, false, false, false, false, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("2")) {//PCMA
									applyCodecs(context, lc, false, true, false, false, false, false, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("3")) {//G729
									applyCodecs(context, lc, false, false, true, false, false, false, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("4")) {//GSM
									applyCodecs(context, lc, false, false, false, true, false, false, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("5")) {//G722
									applyCodecs(context, lc, false, false, false, false, true, false, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("11")) {//OPUS
									applyCodecs(context, lc, false, false, false, false, false, true, false, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("12")) {//SPEEX_8K
									applyCodecs(context, lc, false, false, false, false, false, false, true, false, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("13")) {//SPEEX_16K
									applyCodecs(context, lc, false, false, false, false, false, false, false, true, false, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("14")) {//SPEEX_32K
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, true, false, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("15")) {//L16_STREO
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, true, false, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("16")) {//L16_MONO
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, true, false,false,false,false,false,false,chVal);
								}else if(cValue.equals("17")) {//iSac
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, false, true,false,false,false,false,false,chVal);
								}else if(cValue.equals("18")) {//iLBC
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, false, false,true,false,false,false,false,chVal);
								}else if(cValue.equals("19")) {//SILK_24K
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, false, false,false,true,false,false,false,chVal);
								}else if(cValue.equals("20")) {//SILK_16K
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, false, false,false,false,true,false,false,chVal);
								}else if(cValue.equals("21")) {//SILK_12K
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, false, false,false,false,false,true,false,chVal);
								}else if(cValue.equals("22")) {//SILK_8K
									applyCodecs(context, lc, false, false, false, false, false, false, false, false, false, false, false, false,false,false,false,false,true,chVal);
								}
							}
						} catch (JSONException e) {
							// Re-parses the reply looking only for "blocked"; "1" shows the
							// blocked dialog when the activity exists. A failure here, such as a
							// non-JSON or empty reply, shows a toast if context is non-null.
							try {
								JSONObject apiResponseObj = new JSONObject(apiResponse);
								String ipBlocked = apiResponseObj.getString("blocked");
								if (ipBlocked.equals("1")) {
									if (LinphoneActivity.isInstantiated()) {
										LinphoneActivity.instance().showBlockedIpDialog("Init 01");
									}
								}
							}catch (Exception e1){
								if(context!=null) {
									Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A null reply shows the network-unreachable dialog, but only when the
					// activity is instantiated.
					if (LinphoneActivity.isInstantiated()) {
						LinphoneActivity.instance().showNetworkUnreachableDialog("Init 01");
					}
				}
			}
	}

	/**
	 * Stores the UserSession singleton and the isp flag in fields before creating the task,
	 * because the task reads both. An AsyncTask instance runs only once, so each call builds a new
	 * InitTask and replaces the field.
	 */
	public void startInit(final Context context, String isp){
		settings = UserSession.getInstance();
        ispFlag=isp;
		String uPassword;
		String uName;
		String apiDomainName;
	    SharedPreferences preferences = context.getSharedPreferences("SaveUserDetails", 0);
	    uPassword=preferences.getString("uPassword", "N/A");
	    uName=preferences.getString("mNumber", "N/A");
	    // When no domain has been saved, the request goes to the default "rest.api.example".
	    apiDomainName=preferences.getString("apiDomainName", "rest.api.example");
		  
		 // Set here and cleared in onPostExecute, so it stays true while the request is in flight.
		 LinphoneActivity.initStarted = true;
		 initTask =new InitTask(context, uName, uPassword, apiDomainName );
		 initTask.execute();
	 }
	
	 /**
	  * Enables or disables each of 17 payload types by the flag in the same position. It then
	  * renumbers at most one of PCMU, PCMA or G729 as chVal directs. Finally it saves chVal and
	  * the G729 and PCMU flags to the "checkNewVerison" preferences.
	  */
	 public void applyCodecs(Context context,org.linphone.core.Core lc, Boolean isPcmu, Boolean isPcma, Boolean isG729, Boolean isGsm, Boolean isG722, Boolean isOpus, Boolean isSpeex_8k, Boolean isSpeex_16k, Boolean isSpeex_32k, Boolean isl16_stereo, Boolean isl16_mono, Boolean isISAC, Boolean isiLBC, Boolean isSilk24, Boolean isSilk16, Boolean isSilk12, Boolean isSilk8 ,String payloadValue){
	 try {

		 lc.getPayloadType("PCMU",8000,1).enable(isPcmu);
		 lc.getPayloadType("PCMA",8000,1).enable(isPcma);
		 lc.getPayloadType("G729",8000,1).enable(isG729);
		 lc.getPayloadType("GSM",8000,1).enable(isGsm);
		 lc.getPayloadType("G722",8000,1).enable(isG722);
		 lc.getPayloadType("opus",48000,2).enable(isOpus);
		 lc.getPayloadType("speex",8000,1).enable(isSpeex_8k);
		 lc.getPayloadType("speex",16000,1).enable(isSpeex_16k);
		 lc.getPayloadType("speex",32000,1).enable(isSpeex_32k);
		 lc.getPayloadType("L16",44100,2).enable(isl16_stereo);
		 lc.getPayloadType("L16",44100,1).enable(isl16_mono);
		 lc.getPayloadType("iSAC",16000,1).enable(isISAC);
		 lc.getPayloadType("iLBC",8000,1).enable(isiLBC);
		 lc.getPayloadType("SILK",24000,1).enable(isSilk24);
		 lc.getPayloadType("SILK",16000,1).enable(isSilk16);
		 lc.getPayloadType("SILK",12000,1).enable(isSilk12);
		 lc.getPayloadType("SILK",8000,1).enable(isSilk8);
		 // "0" resets PCMU, PCMA and G729 to payload numbers 0, 8 and 18.
		 if(payloadValue.equals("0")){
		 	lc.getPayloadType("PCMU",8000,1).setNumber(0);
			 lc.getPayloadType("PCMA",8000,1).setNumber(8);
			 lc.getPayloadType("g729",8000,1).setNumber(18);
		 }else{
		 	// payloadValue has the form "<default payload number>-<new payload number>"
		 	String pName=payloadValue.substring(0, payloadValue.indexOf("-"));
		 	// Example: "8-101" gives pName "8" and pValue "101", so PCMA is renumbered to 101.
		 	// With no dash, indexOf returns -1 and substring throws, so the catch below skips the
		 	// renumbering and the preference save.
		 	String pValue=payloadValue.substring(payloadValue.indexOf("-")+1);
		 	// pName must equal one of "0", "8" or "18" exactly; any other prefix renumbers nothing
		 	// but the preferences are still written.
		 	if(pName.equals("0")){
				lc.getPayloadType("PCMU",8000,1).setNumber(Integer.parseInt(pValue));
			}
		 	if(pName.equals("8")){
				lc.getPayloadType("PCMA",8000,1).setNumber(Integer.parseInt(pValue));
			}
		 	if(pName.equals("18")){
				lc.getPayloadType("g729",8000,1).setNumber(Integer.parseInt(pValue));
			}
		 }
		 SharedPreferences settings;
		 SharedPreferences.Editor editor;
		 // apply() writes asynchronously. This store holds only the payload spec and the two
		 // flags, separate from "SaveUserDetails".
		 settings = context.getSharedPreferences("checkNewVerison", 0);
		 editor = settings.edit();
		 editor.putString("payloadSet", payloadValue);
		 editor.putBoolean("getBool_g729",isG729);
		 editor.putBoolean("getBool_pcmu",isPcmu);
		 editor.apply();
	 	}catch (Exception e){
	 	    e.printStackTrace();
	    }
	}
}
