package com.quatatia.salesforce.rest.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps process type codes to an admin page and a display name. Unknown codes give null from both
 * lookups, and codes 0 and 17 share one page.
 */
public class PageActionUtils {

	private static Map<Integer, String> actionPagePaths = new HashMap<Integer, String>();
	private static Map<Integer, String> actionNames = new HashMap<Integer, String>();

	static {
		actionPagePaths.put(16, "ZDataMigrationMonitor.jspa");
		actionPagePaths.put(14, "ZSalesforceRemoveData.jspa");
		actionPagePaths.put(15, "ZSalesforceDataImportRefresh.jspa");

		actionPagePaths.put(0, "ZSalesforceDataManagement.jspa");
		actionPagePaths.put(17, "ZSalesforceDataManagement.jspa");

		actionNames.put(16, "Data Migration");
		actionNames.put(14, "Remove Data");
		actionNames.put(15, "Import / Refresh Data");

		actionNames.put(0, "Restore Data");
		actionNames.put(17, "Backup Data");
	}

	public static String getActionName(int processType) {
		return actionNames.get(processType);
	}

	public static String getActionPagePath(int processType) {
		return actionPagePaths.get(processType);
	}

}
