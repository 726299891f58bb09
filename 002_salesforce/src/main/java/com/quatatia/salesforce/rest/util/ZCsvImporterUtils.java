/*
 * Reads a CSV file whose first column holds entity ids and collects the ids, the header names and
 * any per-line error messages into a CsvImporterFileResult. getCsvFile turns a path into a File,
 * and readCsvFile then opens it with Super CSV, using processors built from the header row by
 * buildCellProcessors. A bad data line is recorded as an error message and reading continues. A
 * failure to open or read the file as a whole is logged and rethrown as
 * ZCsvImporterUtilsException.
 */
package com.quatatia.salesforce.rest.util;

import com.google.common.collect.Sets;
import com.quatatia.salesforce.jira.exceptions.ZCsvImporterUtilsException;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.constraint.Strlen;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvConstraintViolationException;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ZCsvImporterUtils {
	
	private static final Logger logger = Logger.getLogger(ZCsvImporterUtils.class);

	/**
	 * Returns null if construction fails, for example for a null path, which File rejects with a
	 * NullPointerException.
	 */
	public static File getCsvFile(String sourcePath) {
		File file = null;
		try {
			file = new File(sourcePath);

		} catch (Exception exception) {
			logger.error("Failed to retrieve file", exception);
		}
		
		return file;
	}
	
	public static CsvImporterFileResult readCsvFile(File source) throws Exception {
		ICsvListReader iCsvListReader = null;
		Set<String> entitiesIds = new HashSet<>();
		Set<String> errors = new HashSet<>();
		CsvImporterFileResult csvImporterFileResult = new CsvImporterFileResult();
		try {
			iCsvListReader = new CsvListReader(new FileReader(source.getAbsolutePath()), CsvPreference.STANDARD_PREFERENCE);
			logger.info("Reading CSV File from: " + source.getCanonicalPath());
	
			// The first row must be the header; its width decides how many processors are built
			// and how many values each data line needs.
			final String[] csvHeaders = iCsvListReader.getHeader(true);
			// Stored as a sorted set, so duplicate header names appear once and the original
			// column order is not kept.
			csvImporterFileResult.setHeaders(Sets.newTreeSet(Arrays.asList(csvHeaders)));
			final CellProcessor[] processors = buildCellProcessors(csvHeaders);
	
			while ((iCsvListReader.read()) != null) {
				try {
					final List<Object> values = iCsvListReader.executeProcessors(processors);
					// Duplicate ids collapse in the set, so each id is reported once however many
					// lines repeat it.
					entitiesIds.add((String)values.get(0));
				} catch (SuperCsvConstraintViolationException superCsvConstraintViolationException) {
					// Errors form a set, so many bad lines of the same kind produce a single
					// message.
					errors.add("There are lines with invalid Entity Id values");
				} catch (SuperCsvException superCsvException) {
					errors.add("Amount of values mismatch with amount of headers");
				} catch (Exception exception) {
					String message = StringUtils.isNotBlank(exception.getMessage()) ? exception.getMessage() : "Invalid line. Unknown error";
					errors.add(message);
				}
			}
			csvImporterFileResult.setEntitiesIds(entitiesIds);
			csvImporterFileResult.setErrors(errors);
		} catch(Exception exception) {
			String message = "Failed to read Entities Ids from '" + source.getName() + "'. ";
			message += StringUtils.isNotBlank(exception.getMessage()) ? exception.getMessage() : "Unknown Error.";
			logger.error(message, exception);
			throw new ZCsvImporterUtilsException("CSV filter file not available for reading.", exception);
		}
		finally {
			// Runs on success and on failure, so the underlying file reader is released either
			// way.
			if (iCsvListReader != null) {
				iCsvListReader.close();
			}
		}
		return csvImporterFileResult;
	}

	public static class CsvImporterFileResult {
		private Set<String> entitiesIds;
		private Set<String> headers;
		private Set<String> errors;
		public Set<String> getEntitiesIds() {
			return entitiesIds;
		}
		public void setEntitiesIds(Set<String> entitiesIds) {
			this.entitiesIds = entitiesIds;
		}
		public Set<String> getHeaders() {
			return headers;
		}
		public void setHeaders(Set<String> headers) {
			this.headers = headers;
		}
		public Set<String> getErrors() {
			return errors;
		}
		public void setErrors(Set<String> errors) {
			this.errors = errors;
		}
	}
	
	// The first column holds the 18-character entity id; the remaining columns are optional
	private static CellProcessor[] buildCellProcessors(String[] currentHeaders) {
		// One processor per header column; nCopies shares a single Optional instance across all
		// the columns that accept any value.
		final List<CellProcessor> cellProcessors = new ArrayList<>(Collections.<CellProcessor>nCopies(currentHeaders.length, new Optional()));
		// An empty header row makes this set(0) throw, which readCsvFile reports through its outer
		// catch.
		cellProcessors.set(0, new NotNull(new Strlen(18)));
		return cellProcessors.toArray(new CellProcessor[cellProcessors.size()]);
	}
}
