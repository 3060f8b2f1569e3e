package com.miteren.bsmobileprint.util;

import android.content.Context;
import android.util.Base64;

import com.miteren.bsmobileprint.R;
import com.miteren.bsmobileprint.constant.CommConstant;

import java.nio.charset.Charset;

public class CommonUtil {

	// MFP login module path for each printer brand code; other codes use "mfp".
	private static final String[][] MFP_CONTEXTS = {
			{ CommConstant.PRINTER_BRAND_TOSHIBA, "toshiba" },
			{ CommConstant.PRINTER_BRAND_CANON, "canon" },
			{ CommConstant.PRINTER_BRAND_XEROX, "xerox" },
			{ CommConstant.PRINTER_BRAND_KYOCERA_MITA, "kyocera" },
			{ CommConstant.PRINTER_BRAND_HP, "hp" },
			{ CommConstant.PRINTER_BRAND_RICOH, "ricoh" },
			{ CommConstant.PRINTER_BRAND_TEST, "test" },
			{ CommConstant.PRINTER_BRAND_KONICA_MINLOTA, "konica" },
			{ CommConstant.PRINTER_BRAND_SHARP, "sharp" },
			{ CommConstant.PRINTER_BRAND_SAMSUNG, "samsung" },
			{ CommConstant.PRINTER_BRAND_LEXMARK, "lexmark" },
			{ CommConstant.PRINTER_BRAND_FUJIXEROX, "fujixerox" },
			{ CommConstant.PRINTER_BRAND_AURORA, "aurora" },
			{ CommConstant.PRINTER_BRAND_RISO, "riso" },
			{ CommConstant.PRINTER_BRAND_EPSON, "epson" } };

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Base64 text (printer names in the printer-list XML) decoded as UTF-8.
	 */
	public static String decodeBase64(String str) {
		return new String(Base64.decode(str, Base64.DEFAULT), Charset.forName("UTF-8"));
	}

	/**
	 * Text of the first <tag> in xml, or "" when xml is null or has no such tag.
	 */
	public static String getResultTag(String xml, String tag) {
		if (xml == null)
			return "";
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		if (start == -1 || end < start)
			return "";
		return xml.substring(start + tag.length() + 2, end).trim();
	}

	/**
	 * "" when the result XML says 0000, else the message for its result code.
	 */
	public static String fetchResultMsg(Context context, String result) {
		String code = getResultTag(result, "result");
		if (code.equals("0000"))
			return "";
		if (code.equals("0011"))
			return context.getString(R.string.ERR0011);
		if (code.equals("0013"))
			return context.getString(R.string.ERR0013);
		return context.getString(R.string.info_print_failed);
	}

	public static String mfpContext(String brandCode) {
		for (String[] brand : MFP_CONTEXTS) {
			if (brand[0].equals(brandCode))
				return brand[1];
		}
		return "mfp";
	}
}
