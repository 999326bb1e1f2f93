/*
 * Builds HTML pages for showing a DetailData item and reads two pieces of app state: the first
 * stored user record and a version code. getNewsHtml writes a header with the escaped title and a
 * source, author and date line. It then adds one image per entry of the JSON picture list,
 * followed by the raw content, and passes the whole page through makeImg. convertDate supplies the
 * header date by turning a seconds timestamp into a yyyy-MM-dd string.
 */
package com.gardevex.frame;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.FinalDb;

public class Utils {


	/**
	 * The title, source, author and image URLs go through htmlText, but the content is appended
	 * unescaped, so any markup in it renders as HTML.
	 */
	public static String getNewsHtml(DetailData detail) {
		StringBuffer content = new StringBuffer();
		content.append("<!DOCTYPE html><html><head></head>");
		content.append("<body style=\"font-family: Helvetica; background-color: #f6f6f6;\"><div style=\"text-align:left\">");
		content.append("<span id=\"detailTitle_id\" style=\"font-size:22px;color:#000\">");
		content.append(htmlText(detail.getTitle()));
		content.append("</span><br>");
		content.append("<div style=\"margin-top:0.3cm;\">");
		content.append("<span id=\"detailLY_id\" style=\"font-size:14px;color:#aaa\">");
		// The header line depends on which of copyfrom and author are non-empty. With both present
		// it reads copyfrom, four spaces, author, four spaces, then the date. With no update time
		// only the trailing space is written.
		if (detail.getUpdatetime() != null) {
			if (!ToolsUtil.isEmpty(detail.getAuthor())) {
				if (!ToolsUtil.isEmpty(detail.getCopyfrom())) {
					content.append(htmlText(detail.getCopyfrom()) + "&nbsp;&nbsp;&nbsp;&nbsp;" + htmlText(detail.getAuthor())
							+ "&nbsp;&nbsp;&nbsp;&nbsp;" + convertDate(detail.getUpdatetime()));
				} else {
					content.append(htmlText(detail.getAuthor()) + "&nbsp;&nbsp;&nbsp;&nbsp;" + convertDate(detail.getUpdatetime()));
				}
			} else if (!ToolsUtil.isEmpty(detail.getCopyfrom())) {
				content.append(htmlText(detail.getCopyfrom()) + "&nbsp;&nbsp;&nbsp;&nbsp;" + convertDate(detail.getUpdatetime()));
			} else {
				content.append(convertDate(detail.getUpdatetime()));
			}
		}
		content.append("&nbsp;");
		content.append("</span>");
		content.append("</div>");

		content.append("<body style=\"font-family: Helvetica; background-color: #f6f6f6;\"><div style=\"text-align:center\">");
		// The picture field must be a JSON array of objects that each have a "url" key. When
		// parsing yields null, no images are written.
		JSONArray jsonArray = JSON.parseArray(detail.getPictureurl());
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				String pic = jsonArray.getJSONObject(i).getString("url");
				content.append("<img src=\"" + htmlText(pic) + "\" width=\"100%\">");
			}
		}
		content.append("</body>");
		content.append("<span style=\"font-family:Arial;color:#333\" id=\"detailContent_id\">");
		content.append(detail.getContent());
		content.append("</span>");

		content.append("</body></html>");
		if (detail.getUpdatetime() != null) {
			convertDate(detail.getUpdatetime());
		}
		return makeImg(content.toString());
	}

	/**
	 * The content is wrapped in a div, unescaped, and styled by ./css.css, which resolves against
	 * the page's base URL. The full page is logged at debug level.
	 */
	public static String getContentHtml(DetailData detail) {
		StringBuffer content = new StringBuffer();
		content.append("<!DOCTYPE html><html><head></head>");
		content.append("<link href=\"./css.css\" type=\"text/css\" rel=\"stylesheet\"></link>");
		content.append("<div id=\"content\" class = \"div\">");
		content.append(detail.getContent());
		content.append("</span><br>");
		content.append("</div>");
		content.append("</body></html>");
		LogUtil.Debug("html===" + content.toString());
		return content.toString();
	}

	/**
	 * A null argument stays null, and appending it or concatenating it writes the text "null".
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * A plain, case-sensitive text replace of every "<img", so "<img src=a>" becomes "<img
	 * width="100%" src=a>", while "<IMG" is left unchanged.
	 */
	public static String makeImg(String html) {
		return html.replace("<img", "<img width=\"100%\"");
	}

	/**
	 * @param timestamp 时间戳（秒）
	 * @return 日期
	 */
	@SuppressWarnings("deprecation")
	public static String convertDate(String timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Seconds are multiplied by 1000 to get milliseconds and formatted in the default time
		// zone; for example, "86400" gives 1970-01-02 in UTC. Non-numeric or null input throws
		// NumberFormatException.
		String date = sdf.format(new Date(Long.parseLong(timestamp) * 1000));
		LogUtil.Debug("time==" + date);
		return date;
	}

	/**
	 * @返回当前用户信息
	 */
	public static UserData getCurrentUser(Context context){
		// Returns the first UserData row, or null when the table is empty.
		FinalDb userInfo = FinalDb.create(context);
		UserData data=null;
		if(userInfo.findAll(UserData.class).size()>0){
			data=userInfo.findAll(UserData.class).get(0);
		}
		return data;		
	}
	/**
	 * @param context
	 * @return 返回当前版本号
	 */
	public static int getVersionCode(Context context){
		return ToolsUtil.currentVersionCode(context, "sda.dehong");
	}
	
	
}
