/*
 * Stores and reads named application properties through ZCApplicationPropertyService, where each
 * stored property carries a type tag and a category. The typed getters return the caller's default
 * when the property is absent and throw IncorrectPropertyTypeException when it exists under
 * another type. The typed setters refuse to overwrite a property stored under another type and
 * otherwise upsert its string form. A null name, or a null category on set, raises
 * NullParameterException. Failures from the getters' lookups and from the typed setters' upserts
 * are logged and rethrown wrapped in a plain Exception.
 */
package com.quatatia.salesforce.jira.service;

import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.ZCApplicationProperty;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.jira.service.exception.IncorrectPropertyCategoryException;
import com.quatatia.salesforce.jira.service.exception.IncorrectPropertyTypeException;
import com.quatatia.salesforce.jira.service.exception.NullParameterException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZApplicationPropertiesImpl implements ZApplicationProperties {
	private final Logger logger = Logger.getLogger(getClass());

	private final ZCApplicationPropertyService zcAppPropertyService;

	public ZApplicationPropertiesImpl(ZCApplicationPropertyService zcAppPropertyService) {
		this.zcAppPropertyService = zcAppPropertyService;
	}

	@Override
	public boolean getBooleanValue(String propertyName, boolean defaultValue) throws Exception {
		if (propertyName != null) {
			ZCApplicationProperty appProperty;
			try {
				// A lookup failure is logged and wrapped with the property name, and the original
				// exception is kept as the cause.
				appProperty = zcAppPropertyService.findByName(propertyName);
			} catch (Exception e) {
			    String message = "Can't get boolean value for '" + propertyName + "' property";
				logger.error(message, e);
				throw new Exception(message, e);
			}

			// A missing property falls through to return the default; an existing one must have
			// the boolean type tag.
			if (appProperty != null) {
				if (appProperty.getType().equals(ZCAppPropertyType.BOOLEAN.getType())) {
					// parseBoolean yields true only for "true" in any letter case, so a stored
					// "yes" or a null value reads as false, not as the default.
					return Boolean.parseBoolean(appProperty.getValue());
				} else {
				    String message = "'" + propertyName + "' property is not boolean Type";
					logger.warn(message);
					throw new IncorrectPropertyTypeException(message);
				}
			}
		} else {
		    String message = "Can't get boolean property, property name is null";
			logger.warn(message);
			throw new NullParameterException(message);
		}
		return defaultValue;
	}

	@Override
	public void setBoolean(String propertyName, ZCAppPropertyCategory category, Boolean value) throws Exception {
		// Writing needs both name and category, whereas the getters need only the name.
		if (propertyName != null && category != null) {
			// This lookup is outside the try, so its failure propagates unwrapped and unlogged.
			ZCApplicationProperty appProperty = zcAppPropertyService.findByName(propertyName);

			// A property that does not exist yet passes this check and is created by the upsert
			// with the boolean type.
			if ((appProperty != null) && !(appProperty.getType().equals(ZCAppPropertyType.BOOLEAN.getType()))) {
                String message = "Can't set boolean property, '" + propertyName + "' property is not boolean type";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			} else {
				String booleanValueAsString;
				try {
					// A null value is stored as null rather than as "false"; reading it back
					// through getBooleanValue then gives false.
					booleanValueAsString = value == null ? null : String.valueOf(value);
					zcAppPropertyService.upsert(propertyName, ZCAppPropertyType.BOOLEAN, category, booleanValueAsString);
				} catch (Exception e) {
                    String message = "Can't set boolean value for '" + propertyName + "' property";
					logger.error(message, e);
					throw new Exception(message, e);
				}
			}
		} else {
		    String message = "Can't set boolean property, property name or category is null";
			logger.warn(message);
			throw new NullParameterException(message);
		}
	}

	@Override
	public String getStringValue(String propertyName, String defaultValue) throws Exception {
		if (propertyName != null) {
			ZCApplicationProperty appProperty;
			try {
				appProperty = zcAppPropertyService.findByName(propertyName);
			} catch (Exception e) {
                String message = "Can't get string value for '" + propertyName + "' property";
				logger.error(message, e);
				throw new Exception(message, e);
			}
			if (appProperty != null) {
				// The stored value is returned as is; the default applies only when no property
				// exists.
				if (appProperty.getType().equals(ZCAppPropertyType.STRING.getType())) {
					return appProperty.getValue();
				} else {
					String message = "'" + propertyName + "' property is not string Type";
					logger.warn(message);
					throw new IncorrectPropertyTypeException(message);
				}
			}
		} else {
		    String message = "Can't get string property, property name is null";
			logger.warn(message);
			throw new NullParameterException(message);
		}
		return defaultValue;
	}

	@Override
	public void setString(String propertyName, ZCAppPropertyCategory category, String value) throws Exception {
		if (propertyName != null && category != null) {
			ZCApplicationProperty appProperty;
			appProperty = zcAppPropertyService.findByName(propertyName);
			if ((appProperty != null) && !(appProperty.getType().equals(ZCAppPropertyType.STRING.getType()))) {
                String message = "Can't set string property, '" + propertyName + "' property is not string type";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			} else {
				try {
					// The value is passed through unchanged, null included.
					zcAppPropertyService.upsert(propertyName, ZCAppPropertyType.STRING, category, value);
				} catch (Exception e) {
                    String message = "Can't set String value for '" + propertyName + "' property";
					logger.error(message, e);
					throw new Exception(message, e);
				}
			}
		} else {
            String message = "Can't set string property, property name or category is null";
			logger.warn(message);
			throw new NullParameterException(message);
		}
	}

	@Override
	public Long getLongValue(String propertyName, Long defaultValue) throws Exception {
		if (propertyName != null) {
			ZCApplicationProperty appProperty;
			try {
				appProperty = zcAppPropertyService.findByName(propertyName);
			} catch (Exception e) {
                String message = "Can't get long value for '" + propertyName + "' property";
				logger.error(message, e);
				throw new Exception(message, e);
			}


			if (appProperty != null) {
				if (appProperty.getType().equals(ZCAppPropertyType.LONG.getType())) {
					String value = appProperty.getValue();
					// A blank stored value gives the default, like a missing property; e.g. "" or
					// " " returns defaultValue and "42" returns 42.
					if (!StringUtils.isBlank(value)) {
						// A non-numeric value such as "4x" throws NumberFormatException, which is
						// not caught here.
						return Long.parseLong(appProperty.getValue());
					}
					return defaultValue;
				} else {
                    String message = "'" + propertyName + "' property is not long Type";
					logger.warn(message);
					throw new IncorrectPropertyTypeException(message);
				}
			}
		} else {
            String message = "Can't get long property, property name is null";
			logger.warn(message);
			throw new NullParameterException(message);
		}
		return defaultValue;
	}

	@Override
	public void setLong(String propertyName, ZCAppPropertyCategory category, Long value) throws Exception {
		if (propertyName != null && category != null) {
			ZCApplicationProperty appProperty = zcAppPropertyService.findByName(propertyName);
			String parsedValue;
			// The value is converted before the type check, and a null value is stored as null.
			parsedValue = value != null ? String.valueOf(value) : null;

			if ((appProperty != null) && !(appProperty.getType().equals(ZCAppPropertyType.LONG.getType()))) {
                String message = "Can't set long property, '" + propertyName + "' property is not long type";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			} else {
				try {
					zcAppPropertyService.upsert(propertyName, ZCAppPropertyType.LONG, category, parsedValue);
				} catch (Exception e) {
                    String message = "Can't set long value for '" + propertyName + "' property";
					logger.error(message, e);
					throw new Exception(message, e);
				}
			}
		} else {
            String message = "Can't set long property, property name or category is null";
			logger.warn(message);
			throw new NullParameterException(message);
		}
	}

	@Override
	public void setRawValue(String name, String type, String category, String value) throws Exception {
		// isBlank rejects null, empty and whitespace-only strings for all three identifiers; value
		// is not checked and may be null.
		if (!StringUtils.isBlank(name) && !StringUtils.isBlank(type) && !StringUtils.isBlank(category)) {
			// The type string is resolved through ZCAppPropertyType.getZCType; a null result means
			// it names no supported type.
			ZCAppPropertyType appType = ZCAppPropertyType.getZCType(type);
			if (appType == null) {
                String message = "Can't set property type, '" + type + "' type is not supported";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			}
			ZCAppPropertyCategory appCategory = ZCAppPropertyCategory.getZCCategory(category);
			if (appCategory == null) {
                String message = "Can't set property category, '" + category + "' category is not supported";
				logger.warn(message);
				throw new IncorrectPropertyCategoryException(message);
			}
			// The value is written as given, without checking that it parses as the resolved type,
			// and any upsert failure propagates unwrapped.
			zcAppPropertyService.upsert(name, appType, appCategory, value);
		} else {
            String message = "Can't set property, some parameter(s) is(are) null or empty";
			logger.warn(message);
			throw new NullParameterException(message);
		}
	}

	@Override
	public List<String> getPropertiesNameByPrefix(String prefix) {
		// A blank prefix returns an empty list without querying the store.
		if (StringUtils.isBlank(prefix)) {
			return Lists.newArrayList();
		}
		// Only the names are collected, in the order findByPrefix returns them.
		List<String> propertiesNames = Lists.newArrayList();
		List<ZCApplicationProperty> zcApplicationProperties = zcAppPropertyService.findByPrefix(prefix);
		for (ZCApplicationProperty zcApplicationProperty : zcApplicationProperties) {
			propertiesNames.add(zcApplicationProperty.getName());
		}
		return propertiesNames;
	}

	@Override
	public void removePropertyByName(String name) {
		// A blank name is silently ignored instead of raising NullParameterException as the
		// setters do.
		if (StringUtils.isBlank(name)) {
			return;
		}
		zcAppPropertyService.deleteByName(name);
	}
}
