package com.miteren.bsmobileprint.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.miteren.bsmobileprint.R;
import com.miteren.bsmobileprint.obj.Job;
import com.miteren.bsmobileprint.obj.PrintedDocument;
import com.miteren.bsmobileprint.obj.Printer;
import com.miteren.bsmobileprint.obj.VJob;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResourceService {

	private static ResourceService instance;

	Logger logger = Logger.getLogger(this.getClass());

	public List<VJob> jobList = new ArrayList<VJob>();
	public List<VJob> orderList = new ArrayList<VJob>();

	public String colorSurfaceString = "";
	public String totalSurfaceString = "";
	public String duplexString = "";
	public String singleString = "";
	
	public String yuan ="";

	// store current reader
	public String currentReader = "";

	// store current scanned printer name
	public String currentScanPrinterName = "";
	
	public String out_trade_no = "";
	public float total_pay = 0;

	// store currently selected printer name
	public String currentPrinter;

	// UI Printer dropdown data
	// (this list, the printer list and the host list are also filled by the thread that loads the
	// kept printers at start, so they are lists that are safe to change while read)
	public List<String> printerDropdown = new CopyOnWriteArrayList<String>();
	// store printer list
	public List<Printer> printerList = new CopyOnWriteArrayList<Printer>();
	// store current search result printer list
	public List<Printer> searchResultList = new ArrayList<Printer>();

	public List<String> domainDropdown = new ArrayList<String>();

	// store domainPost
	public List<String> domainPost = new ArrayList<String>();
	
	// store hostname
	public List<String> hostnameList = new CopyOnWriteArrayList<String>();

	// store history printed list
	public List<PrintedDocument> historyDocList = new ArrayList<PrintedDocument>();

	// store screen size
	public int screenWidth;
	public int screenHeight;

	// store upload file abosolutepath
	public String absolutepath = null;

	// store default setting
	public String currentColor = "Mono";
	public String currentDuplex = "";
	public int currentCopy = 1;
	public String currentPaperSize = "A4";
	// store default timeout setting
	public String currentTimeOut = "";

	// store print range
	public String range = "";

	// store user authentication setting
	public String userAuth = "YES";

	public String userName;
	public String password;
	public String currentDomain;

	// mark the resource is initialised or not
	public boolean isInitialed = false;

	// mark the zoomed picture is now activited
	public boolean zoomed;

	// client login data
	public String loginData;

	// mark QRCode is wrong or not
	public boolean isQRCodeWrong;

	// store preview time
	public int previewtime = 0;

	// store page information
	public int currentPage = 1;
	public int totalPage = 1;

	// store preview print code
	public String preview_print_code = "0";

	// store history print codes
	public String historyCodes = "";

	public String currentCollate = "1";

	// job
	public Job currentJob;
	public Intent currentJobIntent;
	public Intent chooseIntent;

	// application cache
	public File cache = new File(Environment.getExternalStorageDirectory(),
			"brocadesoftcache");

	//integration with MFP login info
	public String currentmfplogin = "";
	public String currentbrandcode = "";
	public String currentmoduleIP = "";
	public String mfp_direct_print = "NO";
	public String currentNodeIP = "";
	public String currentPrinterIP = "";
	public boolean payAbility = false;

	/**
	 * Initial resource when application start
	 */
	public void initialResource(Context context, int screenWidth,
			int screenHeight) {
		SharedPreferences preferences = context.getSharedPreferences(
				"MiterenMobilePrint", Context.MODE_PRIVATE);

		// retrive keep information

		String strCopy = preferences.getString("DEFAULT_COPY", "1");
		currentCopy = Integer.parseInt(strCopy);
		range = preferences.getString("DEFAULT_RANGE", "");
		currentColor = preferences.getString("DEFAULT_COLOR",
				context.getString(R.string.attColor));
		currentDuplex = preferences.getString("DEFAULT_DUPLEX",
				context.getString(R.string.attNoDuplex));
		currentPaperSize = preferences.getString("DEFAULT_PAPERSIZE",
				context.getString(R.string.attA4));
		currentPrinter = preferences.getString("DEFAULT_PRINTER", ""); 
		userAuth = preferences.getString("USER_AUTH", "YES");
		userName = preferences.getString("DEFAULT_USERNAME", "");
		password = preferences.getString("DEFAULT_PASSWORD", "");
		currentDomain = preferences.getString("DEFAULT_DOMAIN", "");
		currentCollate = preferences.getString("DEFAULT_COLLATE", "1");

		// retrieve printer list
		final String strPrinterList = preferences.getString("DEFAULT_PRINTERLIST",
				"");
		new Thread() {
			public void run() {
				ResourceService.getInstance().assemblyPrinterList(strPrinterList);
			};
		}.start();

		// retrieve printed list
		String strPrintedList = preferences.getString("DEFAULT_PRINTEDLIST", "");
		assemblyPrintedList(strPrintedList);

		// retrieve domain list
		String strDomainList = preferences.getString("DEFAULT_DOMAINLIST", "");
		assemblyDomainList(strDomainList);

		// retrieve history code list
		historyCodes = preferences.getString("DEFAULT_HISTORYCODE", "");

		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		// retrive time out value
		currentTimeOut = preferences.getString("DEFAULT_TIMEOUT",
				context.getString(R.string.att20));

		isInitialed = true;
	}

	/**
	 * Parse a printer XML string into printer list.
	 */

	public void addPrinterByXML(String hostAddress, String inputvalue) {
		String consoleip = "";
		String consoleport = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(new ByteArrayInputStream(inputvalue
					.getBytes()));
			Element rootElement = doc.getDocumentElement();

			NodeList consoleipnode = rootElement.getElementsByTagName("console_ip");
			if (consoleipnode.getLength() > 0) {
				Node nodeipvaule = consoleipnode.item(0);
				consoleip = nodeipvaule.getTextContent();
			}
			NodeList consoleportnode = rootElement.getElementsByTagName("console_port");
			if (consoleportnode.getLength() > 0) {
				Node nodeportvaule = consoleportnode.item(0);
				consoleport = nodeportvaule.getTextContent();
			}
			if( ((consoleip.isEmpty())|(consoleport.isEmpty())) ){
				consoleip=hostAddress.split(":")[0].trim();
				consoleport="8119";	
			}
			
			// get list of second level nodes.
			NodeList items = rootElement.getElementsByTagName("printer");

			// iterate to 取得printer的每个项目值
			for (int i = 0; i < items.getLength(); i++) {
				try{
				String printername = "";
				Element element = (Element) items.item(i);
				NodeList childList = element.getChildNodes();
				// 根据每个等级节点名称来取值
				for (int j = 0; j < childList.getLength(); j++) {
					Node node = childList.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// 查看printer名称
						if ("printer_name".equalsIgnoreCase(node.getNodeName())) {
							printername = node.getFirstChild().getNodeValue();
						}
						if ("site_id".equalsIgnoreCase(node.getNodeName())) {
							//XML传入的站点代码
						}

					}
				}
				addSearchResultPrinter(hostAddress, CommonUtil.decodeBase64(printername),consoleip,consoleport);
				}catch(Exception e){}
			}

		} catch (Exception e) {
			logger.warn("AddPrinterByXML failed  : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Add printer to search result printer list.
	 */
	private void addSearchResultPrinter(String hostName, String printer,String consoleip,String consoleport) {
		if (!CommonUtil.isBlank(hostName) && !CommonUtil.isBlank(printer)) {
			Printer _printer = new Printer();
			_printer.hostName = hostName.trim();
			_printer.printerName = printer.trim();
			_printer.consoleIp = consoleip.trim();
			_printer.consolePort = consoleport.trim();
			searchResultList.add(_printer);
		}
	}


	/**
	 * Parse a printer string into printer list.
	 */
	protected void assemblyPrinterList(String strPrinterList) {
		if (!CommonUtil.isBlank(strPrinterList)) {
			// split printer list
			String[] strList = strPrinterList.split("\\|");
			String printerName = "";
			String hostName = "";
			String consoleip = "";
			String consoleport = "";
			

			for (int i = 0; i < strList.length; i++) {
				if (strList[i].indexOf(";") > 0) {
					String[] printerinfolist = strList[i].split(";");
					// entry without console information
					if(printerinfolist.length <= 2){
						printerName = printerinfolist[0];
						hostName = printerinfolist[1];	
					}
					if((printerinfolist.length > 2)&(printerinfolist.length <= 4)){
						printerName = printerinfolist[0];
						hostName = printerinfolist[1];
						consoleip = printerinfolist[2];
						consoleport = printerinfolist[3];	
					}
					
					// add printer to printer list
					addPrinter(hostName, printerName,consoleip,consoleport);
				}
			}
		}
	}

	/**
	 * Split string to printed document
	 */
	public void assemblyPrintedList(String value) {
		if (!CommonUtil.isBlank(value)) {
			if (value.indexOf("|") == -1) {
				String[] arr = value.split(";");
				String printedName = arr[0].trim();
				String printedTime = arr[1].trim();
				System.out.println(arr[0]);

				addPrinted(printedName, printedTime);
			} else {

				String[] catarr = value.split("\\|");
				for (int i = 0; i < catarr.length; i++) {
					try {
						String[] arr = catarr[i].split(";");
						String printedName = arr[0].trim();
						String printedTime = arr[1].trim();

						addPrinted(printedName, printedTime);
					} catch (Exception e) {

					}
				}

			}
		}
	}

	public void setPageCount(String result) {
		try {
			totalPage = Integer.parseInt(result);

		} catch (Exception e) {
			totalPage = 1;
		}

	}

	/**
	 * Transform printer dropdown strutcute to save in sharedPreference
	 * One printer per | and ; split the printer fields
	 */
	public String getStrPrinterList() {
		String strList = "";
		for (int i = 0; i < printerList.size(); i++) {
			Printer tmp = printerList.get(i);
			strList += "|" + tmp.printerName + ";" + tmp.hostName + ";" + tmp.consoleIp+ ";" + tmp.consolePort;
		}
		if (strList.length() > 1)
			strList = strList.substring(1);
		return strList;
	}


	/**
	 * Save the printer list and the current printer as initialResource reads them
	 */
	public void savePrinters(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MiterenMobilePrint",
				Context.MODE_PRIVATE).edit();
		editor.putString("DEFAULT_PRINTERLIST", getStrPrinterList());
		editor.putString("DEFAULT_PRINTER", currentPrinter);
		editor.commit();
	}

	/**
	 * Transform domain dropdown strutcute to save in sharedPreference
	 * One domain per | and ; split domain as domainname and domainpost
	 */
	public String getStrDomain() {
		String domainlist = "";
		for (int i = 0; i < domainDropdown.size(); i++) {
			String tmp = domainDropdown.get(i);
			String tmp2 = domainPost.get(i);
			domainlist += "|" + tmp + ";" + tmp2;
		}
		if (domainlist.length() > 1)
			domainlist = domainlist.substring(1);
		return domainlist;
	}

	/**
	 * fill in domainDropdown from the input String
	 * domainname;domainpost
	 * @param content
	 */
	public void assemblyDomainList(String content) {
		if (!CommonUtil.isBlank(content)) {
			// split domain list
			String[] strList = content.split("\\|");

			for (int i = 0; i < strList.length; i++) {
				if (strList[i].indexOf(";") > 0) {
					int firstTag = strList[i].indexOf(";");
					String domain = strList[i].substring(0, firstTag);
					String domainpost = strList[i].substring(firstTag + 1);
					if (!domainDropdown.contains(domain)) {
						domainDropdown.add(domain);
						domainPost.add(domainpost);
					}
				}
			}
		}
	}



	public String getStrPrintedList() {
		String strPrintedList = "";

		for (int i = 0; i < historyDocList.size(); i++) {

			PrintedDocument PD = historyDocList.get(i);
			strPrintedList += "|" + PD.printedName + ";" + PD.printedTime;

		}

		return strPrintedList;

	}

	/**
	 * Get currently selected printer in menu.
	 */
	public Printer getCurrentPrinter() {
		if (!CommonUtil.isBlank(currentPrinter)) {
			for (int i = 0; i < printerList.size(); i++) {
				if (currentPrinter.equals(printerList.get(i).printerName)) {
					return printerList.get(i);
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Get currently selected printer position in menu
	 */
	public int getCurrentPrinterPosition() {
		if (!CommonUtil.isBlank(currentPrinter)) {
			for (int i = 0; i < printerDropdown.size(); i++) {
				if (currentPrinter.equals(printerDropdown.get(i))) {
					return i;
				}
			}
		} else {
			return -1;
		}

		return -1;
	}

	/**
	 * Get specific printer position in menu
	 */
	public int getCurrentPrinterPosition(String ps) {
		if (!CommonUtil.isBlank(ps)) {
			for (int i = 0; i < printerDropdown.size(); i++) {
				if (ps.equals(printerDropdown.get(i))) {
					return i;
				}
			}
		} else {
			return -1;
		}

		return -1;
	}

	/**
	 * Get currently selected color position in menu
	 */
	public int getCurrentColorPosition(Context context) {
		if (!CommonUtil.isBlank(currentColor)) {
			String[] colorArray = context.getResources().getStringArray(
					R.array.colorEntries);
			for (int i = 0; i < colorArray.length; i++) {
				if (currentColor.equals(colorArray[i])) {
					return i;
				}
			}
		} else {
			return 0;
		}

		return -1;
	}

	/**
	 * Get currently selected time out position in menu
	 */
	public int getCurrentTimeOutPosition(Context context) {
		if (!CommonUtil.isBlank(currentTimeOut)) {
			String[] timeoutArray = context.getResources().getStringArray(
					R.array.timeOutEntries);
			for (int i = 0; i < timeoutArray.length; i++) {
				if (currentTimeOut.equals(timeoutArray[i])) {
					return i;
				}
			}
		} else {
			return 0;
		}
		return -1;
	}

	/**
	 * Get currently selected duplex position in menu
	 */
	public int getCurrentDuplexPosition(Context context) {
		if (!CommonUtil.isBlank(currentDuplex)) {
			String[] duplexArray = context.getResources().getStringArray(
					R.array.duplexEntries);
			for (int i = 0; i < duplexArray.length; i++) {
				if (currentDuplex.equals(duplexArray[i])) {
					return i;
				}
			}
		} else {
			return 0;
		}

		return -1;
	}

	/**
	 * Get currently selected paper size position in menu
	 */
	public int getCurrentPaperSizePosition(Context context) {
		if (!CommonUtil.isBlank(currentPaperSize)) {
			String[] paperSizeArray = context.getResources().getStringArray(
					R.array.paperSizeEntries);
			for (int i = 0; i < paperSizeArray.length; i++) {
				if (currentPaperSize.equals(paperSizeArray[i])) {
					return i;
				}
			}
		} else {
			return 1;
		}

		return -1;
	}

    public void assemblyServerDomainList(String domainResult) {
		Log.v("cacacacacca", "XXXXX4"+domainResult);


        if (domainResult.indexOf("OK:")!=(-1))
		{
			// entries are "post:domain" separated by ;
			String[] domainarr = domainResult.substring(3).split(";");
			String[] dopost = new String[domainarr.length];
			Log.v("1", "daole1");
			for(int d=0;d<domainarr.length;d++)
			{
				String[] newarr = domainarr[d].split(":");
				// an entry without its post is skipped
				if (newarr.length < 2)
					continue;
				domainarr[d]=newarr[1];
				dopost[d]=newarr[0];
				Log.v("1", "daole2");
			}
			
			for (int i = 0; i < domainarr.length; i++)
	        {
				if (dopost[i] != null && !domainDropdown.contains(domainarr[i]))
				
	        	{
				domainDropdown.add(domainarr[i]);
				domainPost.add(dopost[i]);
				Log.v("1", "daole3");
	        	}
				Log.v("cacacacacca", "XXXXX5"+domainDropdown);
	        	
	        }
		}
    }

    

    /**
     * return the current domain position.
     */
    public int getCurrentDomainPosition() {
        if (!CommonUtil.isBlank(currentDomain) && domainDropdown.size() != 0) {
            for (int i = 0; i < domainDropdown.size(); i++) {
                if (currentDomain.equals(domainDropdown.get(i))) {
                    return i;
                }
            }
        }
        else {
            return 0;
        }

        return -1;
    }

    /**
     * return the post of the current domain.
     */
    public String getCurrentDomainPost() {
        if (!CommonUtil.isBlank(currentDomain) && domainDropdown.contains(currentDomain)) {
			return domainPost.get(getCurrentDomainPosition());
        }
        else {
            return "";
        }
    }

	/**
	 * Add selected printer in printer search result list to printer menu.
	 */
	public void confirmResultItem() {
		for (Printer printer : searchResultList) {
			// find selected printer item
			if (printer.isSelected) {
				// add printer to printerList and printerDropdown
				addPrinter(printer.hostName, printer.printerName,printer.consoleIp,printer.consolePort);

				// change the printer as being current selected printer
				currentPrinter = printer.printerName;
			}
		}

		// clean result list
		searchResultList.clear();
	}

	/**
	 * Select a specific printer in printer search result list.
	 */
	public void selectResultItem(int position) {
		for (Printer printer : searchResultList) {
			printer.isSelected = false;
		}

		searchResultList.get(position).isSelected = true;
	}

	/**
	 * Select a specific printer in printer menu.
	 */
	public void selectPrinter(int position) {
		for (Printer printer : printerList) {
			printer.isSelected = false;
		}

		printerList.get(position).isSelected = true;
	}


	public void addPrinterWithoutNode(String hostName, String printer,String consoleip,String consoleport) {
		// insert printer into printer list
		if (CommonUtil.isBlank(hostName) || CommonUtil.isBlank(printer))
			return;
		// remove the founded printer from printerDropdown and printerList ONLY
		// for persistent printer list
		if (printerDropdown.contains(printer)) {
			printerDropdown.remove(printer);
			printerList.remove(getPrinterByName(printer));

			// adjust current printer
			if (printer.equals(currentPrinter))
				currentPrinter = null;
		}

		if (!printerDropdown.contains(printer)) {
			Printer _printer = new Printer();
			_printer.hostName = hostName.trim();
			_printer.printerName = printer.trim();
			_printer.consoleIp=consoleip.trim();
			_printer.consolePort=consoleport.trim();
			if(((_printer.consoleIp.isEmpty())|(_printer.consolePort.isEmpty()))){
				_printer.consoleIp=_printer.hostName.substring(0,_printer.hostName.lastIndexOf(":"));
				_printer.consolePort="8119";
			}
			printerList.add(_printer);
			printerDropdown.add(printer.trim());
			
			//add hostname
			if (!hostnameList.contains(_printer.hostName))
				hostnameList.add(_printer.hostName);
			
		}
	}

	/**
	 * Add printer into printer list.
	 */
	public void addPrinter(String hostName, String printer,String consoleip,String consoleport) {
		if (CommonUtil.isBlank(hostName) || CommonUtil.isBlank(printer))
			return;
		
		// remove the founded printer from printerDropdown and printerList ONLY
		// for persistent printer list
		if (printerDropdown.contains(printer)) {
			printerDropdown.remove(printer);
			printerList.remove(getPrinterByName(printer));

			// adjust current printer
			if (printer.equals(currentPrinter))
				currentPrinter = null;
		}

		if (!printerDropdown.contains(printer)) {
			Printer _printer = new Printer();
			_printer.hostName = hostName.trim();
			_printer.printerName = printer.trim();
			_printer.consoleIp=consoleip.trim();
			_printer.consolePort=consoleport.trim();
			if((_printer.consoleIp.isEmpty())|(_printer.consolePort.isEmpty())){
				_printer.consoleIp=_printer.hostName.substring(0,_printer.hostName.lastIndexOf(":"));
				_printer.consolePort="8119";
			}
			
			
			
			String consoleurl = _printer.consoleIp + ":" + _printer.consolePort;

			Thread addPrinter = new Thread() {
				public void run() {
					String result = HttpService.getInstance().getNodeByPrinter(printer,consoleurl);
					if(result.startsWith("OK:")){
						assemblyNodeList(result,_printer);
					}
					else{
						logger.warn("OldVersion before 2.6");
						String[] nodeNameList = {"oldVersion before 2.6"};
						String[] nodeIpList = {_printer.consoleIp};
						String[] nodePortList = {_printer.consolePort};
						_printer.nodeNameList=nodeNameList;
						_printer.nodeIpList=nodeIpList;
						_printer.nodePortList=nodePortList;
						_printer.clusterMode=null;
					}
				};
			};

			addPrinter.start();
			
			try {
				// wait for the node lookup to finish
				addPrinter.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			printerList.add(_printer);
			printerDropdown.add(printer.trim());
			
			//add hostname
			if (!hostnameList.contains(_printer.hostName))
				hostnameList.add(_printer.hostName);
			
		}
	}
	
	/**
	 * add Printer into printer List 
	 * @param thePrinterName
	 * @param consoleUrl: Console URL ( IP : port )
	 */
	public Boolean addPrinter( String thePrinterName, String consoleUrl ) {
		if (CommonUtil.isBlank(consoleUrl) || CommonUtil.isBlank(thePrinterName))
			return false;
		
		String consoleIp = consoleUrl.substring(0, consoleUrl.lastIndexOf(":") );
		String consolePort =  consoleIp.substring(consoleUrl.indexOf(":")).trim();
		
		//get Domain info from Console
		HttpService.getInstance().fetchServerDomainByConsole(consoleUrl);
		
		// remove the founded printer from printerDropdown and printerList ONLY
		// for persistent printer list
		if (printerDropdown.contains(thePrinterName)) {
			printerDropdown.remove(thePrinterName);
			printerList.remove(getPrinterByName(thePrinterName));

			// adjust current printer
			if (thePrinterName.equals(currentPrinter))
				currentPrinter = null;
		}

		if (!printerDropdown.contains(thePrinterName)) {
			
			final Printer _printer = new Printer();
			
			final boolean[] isOK = { true };
			
			Thread addPrinter = new Thread()
			{
				public void run()
				{
					String result = HttpService.getInstance().getNodeByPrinter(thePrinterName,consoleUrl);
					//support printer cluster mode
					if(result.startsWith("OK:")){
						assemblyNodeList(result,_printer);
						isOK[0] = true;
					}
					else if(result.equalsIgnoreCase("SysVersion before 2.6.0.0")){
						logger.warn("OldVersion before 2.6");
						String[] nodeNameList = {"oldVersion before 2.6"};
						String[] nodeIpList = {_printer.consoleIp};
						String[] nodePortList = {_printer.consolePort};
						_printer.nodeNameList=nodeNameList;
						_printer.nodeIpList=nodeIpList;
						_printer.nodePortList=nodePortList;
						_printer.clusterMode=null;
						
						isOK[0] = true;
					}
					else
						isOK[0] = false;
				};
			};
			
			addPrinter.start();
			
			try {
				// wait for the node lookup to finish
				addPrinter.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if ( isOK[0] == false )
				return false;
			
			_printer.printerName = thePrinterName.trim();
			_printer.consoleIp = consoleIp.trim();
			_printer.consolePort = consolePort.trim();
			_printer.hostName = consoleIp.trim() + ":8111"; 
			
			if((_printer.consoleIp.isEmpty())|(_printer.consolePort.isEmpty()))
			{
				_printer.consoleIp=_printer.hostName.substring(0,_printer.hostName.lastIndexOf(":"));
				_printer.consolePort="8119";
			}
			else if ( !_printer.consolePort.equalsIgnoreCase("8119") )
			{
				_printer.consoleIp=_printer.hostName.substring(0,_printer.hostName.lastIndexOf(":"));
				_printer.consolePort="8119";
			}
			printerList.add(_printer);
			printerDropdown.add(thePrinterName.trim());
			
			//add hostname
			if (!hostnameList.contains(_printer.hostName))
				hostnameList.add(_printer.hostName);
		}

		// result OK means addPrinter successfully!
		return true;
	}

	/**
	 * Get printer from printer list according to printer name string
	 */
	public Printer getPrinterByName(String printerName) {
		Printer returnPrinter = null;

		for (Printer printer : printerList) {
			if (printer.printerName.equals(printerName)) {
				returnPrinter = printer;
				break;
			}
		}

		return returnPrinter;
	}

	/**
	 * add printed document to a list to show in history
	 * printedName is the name of printed document
	 * printedTime is the time when printed document is printed
	 * 
	 * the input string format the same as printed document database format
	 */

	public void addPrinted(String printedName, String printedTime) {
		if (CommonUtil.isBlank(printedName) || CommonUtil.isBlank(printedTime))
			return;
		// insert printed document to a list
		PrintedDocument PD = new PrintedDocument();
		PD.printedName = printedName.trim();
		PD.printedTime = printedTime.trim();
		if (!historyDocList.contains(PD.printedTime)) {
			historyDocList.add(PD);
		}
	}
	
	/**
	 * add single printed to history list
	 */
	public void addPrintedtoList(String printedName) {
		if (CommonUtil.isBlank(printedName))
			return;
		// insert printed document to a list
		
		SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		String    date    =    sDateFormat.format(new    java.util.Date());   
		
		PrintedDocument PD = new PrintedDocument();
		PD.printedName = printedName.trim();
		PD.printedTime = date;
		if (!historyDocList.contains(PD.printedTime)) {
			historyDocList.add(PD);
		}
	}
	
	public void addHistoryCode(String code,String expireTime,String docname)
	{
		SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		String    date    =    sDateFormat.format(new    java.util.Date());   
		String tmp = code+ ";" +expireTime+";"+date+";"+docname;
		if (historyCodes.compareTo("")==0)
		{
			historyCodes = tmp;
		}
		else
		{
			historyCodes = tmp + "|" + historyCodes;
		}
	}
	
	

	/**
	 * Remove selected printer from printer menu.
	 */
	public void removePrinter(String printerName) {
		if (printerName != null && printerName.trim().length() != 0) {
			
			printerDropdown.remove(printerName.trim());
	
			if (printerName.trim().equalsIgnoreCase(currentPrinter)) {
				currentPrinter = null;
			}
	
			for (int i = 0; i < printerList.size(); i++) {
				if (printerName.equals(printerList.get(i).printerName)) {
					printerList.remove(i);
				}
			}
		}
	}

	/**
	 * Check whether the two dates are at most the given number of hours apart
	 */

	public boolean twoDateDistance(String printTime, String nowdate, String hours)
			throws ParseException {
		boolean result=false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = sdf.parse(printTime);
		Date d2 = sdf.parse(nowdate);
		if (printTime != null && nowdate != null) {
			long timeLong = d2.getTime() - d1.getTime();
			int hour=Integer.valueOf(hours);
			if (timeLong <= (3600*1000)*hour) {
				 result= true;
			}
		}
		return result;
	}

	/**
	 * save bitmap as JPEG into cache, clearing the cache if the file already exists
	 */
	public void saveToFile(String filename, File cache, Bitmap bm)
			throws FileNotFoundException {

		File f = new File(cache, filename);
		if (f.exists()) {

			File[] files = ResourceService.getInstance().cache.listFiles();
			for (File file : files) {
				file.delete();
			}
		}

		FileOutputStream fos = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Get selected job count in job list
	 */
	public int getSelectionCount() {
		int count = 0;
		for (int i = 0; i < jobList.size(); i++) {
			if (jobList.get(i).isSelected) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Get printing data.
	 */
	public String fetchPrintingData() {
		String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		data += "<miteren>";
		data += "<job_list>";
		for (int i = 0; i < jobList.size(); i++) {
			if (jobList.get(i).isSelected) {
				data += "<job>";
				data += "<job_id>";
				data += jobList.get(i).jobId.trim();
				data += "</job_id>";
				data += "</job>";
			}
		}
		data += "</job_list>";
		data += "</miteren>";
		return data;
	}

	/**
	 * Cancel printing data.
	 */
	public void cancelPrinting() {
		jobList.clear();
	}

	/**
	 * Click a specific job item.
	 */
	public void clickJob(int position, boolean selected) {
		jobList.get(position).isSelected = selected;
	}

	/**
	 * Click all job item.
	 */
	public void clickAllJob(boolean selected) {
		for (int i = 0; i < jobList.size(); i++) {
			jobList.get(i).isSelected = selected;
		}
	}

	/**
	 * Parse node list document into the printer
	 */
	public void assemblyNodeList(String docStr,Printer _printer) {
		Map<String, String> result;
		try {
			NodeListParser handler = new NodeListParser();

			handler.parse(docStr);
			result = handler.getNodes();
			
			String nodesName = result.get("node_name");
			String[] nodeNameList = nodesName.split(";");
			_printer.nodeNameList=nodeNameList;
			String nodesIp = result.get("node_ip");
			String[] nodeIpList = nodesIp.split(";");
			_printer.nodeIpList=nodeIpList;
			String nodesPort = result.get("printer_port").replace("8115", "8111");
			String[] nodePortList = nodesPort.split(";");
			_printer.nodePortList=nodePortList;
			_printer.clusterMode=result.get("cluster_mode");
			
			
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get job list in XML format
	 */
	public void assemblyJobList(String docStr) {
		List<Map<String, String>> list;
		try {
			PrinterJobParser parseJob = new PrinterJobParser();

			parseJob.parse(docStr);
			list = parseJob.getResult();
			for (int i = 0; i < list.size(); i++) {
				VJob vJob = new VJob();
				vJob.jobId = list.get(i).get("job_id");
				vJob.docName = list.get(i).get("job_name");
				vJob.printTime = list.get(i).get("print_time");
				vJob.totalPage = list.get(i).get("total_page");	
				vJob.totalSurface = list.get(i).get("total_surface").trim();
				vJob.colorSurface = list.get(i).get("color_surface").trim();
				Log.e("colorSurface", ""+vJob.colorSurface);
				
				vJob.isDuplex = list.get(i).get("duplex");
				vJob.payprice = list.get(i).get("pay_price");
				vJob.isSelected = false;
				jobList.add(vJob);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 public  void assemblyOrderList(){
		orderList.clear();
		 for(VJob vjob : ResourceService.getInstance().jobList){
				
				if(vjob.isSelected)
					orderList.add(vjob);
		 }
		 }
	 
	 public float gettotalpay(){
		 total_pay=0;
		 for(VJob vjob : ResourceService.getInstance().orderList){
				
				BigDecimal totalpayBigDecimal = new BigDecimal(Float.toString(total_pay));
				BigDecimal payBigDecimal = new BigDecimal(vjob.payprice);
				total_pay = totalpayBigDecimal.add(payBigDecimal).floatValue() ;
				
				Log.e("payprice", ""+Float.parseFloat(vjob.payprice));
				Log.e("totalpay", ""+total_pay);

			}
		return total_pay;
		 
	 }
	 
	 public int gettotalcolorsurfaces(){
		 int totalcolorsurfaces=0;
		 for(VJob vjob : ResourceService.getInstance().orderList){
			totalcolorsurfaces+= Integer.parseInt(vjob.colorSurface.trim());
			Log.e("colorSurface", ""+Integer.parseInt(vjob.colorSurface.trim()));
			Log.e("totalcolorsurfaces", ""+totalcolorsurfaces);
		 }
		return totalcolorsurfaces;
	 }
	 

	 public int gettotalsurfaces(){
		 int totalsurfaces=0;
		 for(VJob vjob : ResourceService.getInstance().orderList){
			totalsurfaces+= Integer.parseInt(vjob.totalSurface.trim());
			Log.e("totalSurface", ""+Integer.parseInt(vjob.totalSurface.trim()));
			Log.e("totalsurfaces", ""+totalsurfaces);
		 }
		return totalsurfaces;
	 }
	 
	 
	 public boolean iszero(){
		 boolean iszero=true;
		 if(jobList!=null&&jobList.size()>0){
			 for(VJob vjob : jobList){
			if((Float.parseFloat(vjob.payprice)==0)&&iszero)
			{
				iszero=true;
			}else{
				iszero=false;
			}
		 }
		return iszero;
		 }else{
			 return iszero;
		 } }
	 
		/**
		 * Is fast Double-Click?
		 */
		private static long lastClickTime;   
		public synchronized static boolean isFastClick() {   
		    boolean flag = false;   
		    long currentTime = System.currentTimeMillis();   

		    if ( currentTime - lastClickTime < 800 ) {   
		        flag =  true;   
		    } else{   
		        flag =  false;   
		        lastClickTime=currentTime;  
		    }  
		    return flag;   
		}   
	 
	/**
	 * Get instance
	 */
	public static ResourceService getInstance() {
		if (instance == null) {
			instance = new ResourceService();
		}

		return instance;
	}
}
