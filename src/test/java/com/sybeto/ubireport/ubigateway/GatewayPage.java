/*
 * Runs the gateway from the command line: args[0] is the gateway directory and the rest come as
 * type, id, sql triples, so seven args give two queries and leftovers are dropped by the integer
 * division. It prints the report data for those queries with no connections passed in, then the
 * form information for report.jrf in that directory.
 */
package com.sybeto.ubireport.ubigateway;

import java.io.BufferedReader;
import java.io.StringWriter;

/** gateway page의 역할: args = gateway 경로, 그리고 type id sql 세 개씩 */
public class GatewayPage {

	public static void main(String[] args) throws Exception {
		String gateway = args[0];
		int count = (args.length - 1) / 3;
		String[] connIds = new String[count], dbUrls = new String[count], charsets = new String[count],
				types = new String[count], ids = new String[count], sqls = new String[count], jndis = new String[count];

		for (int i = 0; i < count; i++) {
			connIds[i] = "conn";
			dbUrls[i] = charsets[i] = jndis[i] = "";
			types[i] = args[1 + i * 3];
			ids[i] = args[2 + i * 3];
			sqls[i] = args[3 + i * 3];
		}
		System.out.println(read(UbiGatewayResult.getReportData(null, new String[count], connIds, dbUrls, charsets, types, sqls, ids, jndis, gateway)));
		System.out.println(read(UbiGatewayForm.getJrfFileInfo(gateway + "/component", gateway + "/report.jrf", gateway)));
	}

	/**
	 * UbiGatewayTest also uses this to drain a reply into one string.
	 */
	static String read(BufferedReader reader) throws Exception {
		StringWriter out = new StringWriter();
		reader.transferTo(out);
		return out.toString();
	}
}
