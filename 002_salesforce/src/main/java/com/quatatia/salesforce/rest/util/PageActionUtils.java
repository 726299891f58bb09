/*
 * Maps process type codes to the JSP action page that shows each process and to a display name for
 * it. Both are held in two static tables filled once when the class loads. A lookup for a code
 * with no entry returns null.
 */
package com.quatatia.salesforce.rest.util;

import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import java.util.HashMap;
import java.util.Map;

public class PageActionUtils {

	private static Map<Integer, String> actionPagePaths = new HashMap<Integer, String>();
	private static Map<Integer, String> actionNames = new HashMap<Integer, String>();

	static {
		// Keys are ProcessType constants, which the int-typed getters below look up.
		actionPagePaths.put(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP, "ZDataMigrationMonitor.jspa");
		actionPagePaths.put(ProcessType.REMOVE_ENTITY_PROP, "ZSalesforceRemoveData.jspa");
		actionPagePaths.put(ProcessType.IMPORT_OR_REFRESH_ENTITY_PROP, "ZSalesforceDataImportRefresh.jspa");

		// Backup and restore share one management page but keep separate display names.
		actionPagePaths.put(ProcessType.IMPORT_XML, "ZSalesforceDataManagement.jspa");
		actionPagePaths.put(ProcessType.EXPORT_XML, "ZSalesforceDataManagement.jspa");

		actionNames.put(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP, "Data Migration");
		actionNames.put(ProcessType.REMOVE_ENTITY_PROP, "Remove Data");
		actionNames.put(ProcessType.IMPORT_OR_REFRESH_ENTITY_PROP, "Import / Refresh Data");

		actionNames.put(ProcessType.IMPORT_XML, "Restore Data");
		actionNames.put(ProcessType.EXPORT_XML, "Backup Data");
	}

	public static String getActionName(int processType) {
		return actionNames.get(processType);
	}

	public static String getActionPagePath(int processType) {
		return actionPagePaths.get(processType);
	}

}
