package com.welbenex.api.impl;

import com.welbenex.api.dto.files.ApplyFileActionDTO;
import com.welbenex.api.dto.files.ApplyFileActionResponseDTO;
import com.welbenex.api.dto.files.DeleteBackupFilesDTO;
import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.FileDTO;
import com.welbenex.api.dto.files.FileRecordDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.RestoreBackupFileDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;
import com.welbenex.api.dto.files.SearchFileDTO;
import com.welbenex.api.services.FileService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The Class FileServiceImpl.
 */
public class FileServiceImpl implements FileService {

	/**
	 * Gets the files.
	 *
	 * @param relativePath the relative path
	 * @return the files
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public GetFilesResponseDTO getFiles(String relativePath) throws IOException {
		GetFilesResponseDTO getFilesDTO = new GetFilesResponseDTO();
		List<FileDTO> files = new ArrayList<>();

		String dataLib = getDataLib();
		if (dataLib != null) {
			Path dataLibPath = Paths.get(dataLib);
			// With no relative path, the data library root is listed without a path check.
			Path path = relativePath != null ? Paths.get(dataLib, relativePath) : dataLibPath;
			if (relativePath != null && !isSecurePath(path)) {
				throw new IllegalArgumentException("Illegal file path " + relativePath);
			}
			// Only direct children are listed, and a path that is not a directory makes Files.list
			// throw.
			try (Stream<Path> stream = Files.list(path)) {
				stream.forEach(file -> {
					FileDTO fileDTO = new FileDTO();
					fileDTO.setName(file.getFileName().toString());
					fileDTO.setIsDirectory(Files.isDirectory(file));
					fileDTO.setId(file.hashCode());
					// If attributes cannot be read, the entry is still listed, only without size
					// and dates.
					try {
						BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
						fileDTO.setFileSize(FileUtils.byteCountToDisplaySize(attr.size()));
						fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));
						fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));
					} catch (IOException e) {
					}
					// toUri yields an absolute path, so relativize needs the data library path to
					// be absolute too. The stored path is relative to the library, for example
					// "PROJ/FILE1".
					Path filePath = Path.of(file.toUri());
					fileDTO.setPath(dataLibPath.relativize(filePath).toString());
					files.add(fileDTO);
				});
				// Sort directories first
				Collections.sort(files,
						Comparator.comparing(FileDTO::getIsDirectory).reversed().thenComparing(Comparator.comparing(FileDTO::getName)));

				getFilesDTO.setFiles(files);

				if (relativePath != null) {
					getFilesDTO.setRelativePath(relativePath.toString());
				}
			}
		}

		return getFilesDTO;
	}

	/**
	 * Copy.
	 *
	 * @param oldPath the old path
	 * @param newPath the new path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public void copy(String oldPath, String newPath) throws IOException {
		String dataLib = getDataLib();
		Path from = Paths.get(dataLib, oldPath);
		if (!isSecurePath(from)) {
			throw new IllegalArgumentException("Illegal file path " + from);
		}
		if (from.toFile().exists()) {
			Path to = Paths.get(dataLib, newPath);
			if (!isSecurePath(to)) {
				throw new IllegalArgumentException("Illegal file path " + to);
			}
			// Add parents dirs
			Files.createDirectories(to.getParent());
			// The target is removed and recreated before the copy, so an existing file at the new
			// path is always replaced.
			if (Files.exists(to)) {
				Files.delete(to);
			}
			Files.createFile(to);
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			// Update date and time to current date and time
			FileTime now = FileTime.fromMillis(System.currentTimeMillis());
			// The copy gets the current time as its modification time, not the source's.
			Files.setLastModifiedTime(to, now);
			// Copy DCB
			COBOLFile oldFile = getCOBOLFile(from.toString());
			DCB oldDCB = oldFile.getDCB();
			String dsn = getDsnFromPath(to, dataLib);
			// The new DSN is derived from the target path, so in DB mode it carries the target's
			// parent directory name.
			DCB newDCB = DCBFactory.getInstance(dsn, to.toString(), true);
			try {
				// A protocol the new DCB rejects is dropped silently, and the copy continues.
				newDCB.addProtocol(oldDCB.getProtocol());
			} catch (DCB.InvalidDCBException e) {
			}
			// The layout and key settings are copied from the source DCB. setDatasetNamePath gets
			// the absolute target path, while setPath gets the caller's relative path.
			newDCB.setDatasetNamePath(to.toString());
			newDCB.setLrecl(oldDCB.getLrecl());
			newDCB.setOrientation(oldDCB.getOrientation());
			newDCB.setRecordFormat(oldDCB.getRecordFormat());
			newDCB.setCharset(oldDCB.getCharset());
			newDCB.setKeyOffset(oldDCB.getKeyOffset());
			newDCB.setKeyLength(oldDCB.getKeyLength());
			newDCB.setAltKeyOffsets(oldDCB.getAltKeyOffsets());
			newDCB.setAltKeyLengths(oldDCB.getAltKeyLengths());
			newDCB.setAltKeyDuplicates(oldDCB.getAltKeyDuplicates());
			newDCB.setAltKeyGroups(oldDCB.getAltKeyGroups());
			newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
			newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
			newDCB.setPath(newPath.toString());
			// The DCB is saved before it is unlocked.
			newDCB.saveDCB();
			newDCB.unlockDCB();
		} else {
			throw new IllegalArgumentException("The file to copy was not found.");
		}
	}

	/**
	 * Delete.
	 *
	 * @param filePath the file path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public void delete(String filePath) throws IOException {
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, filePath);
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path " + filePath);
		}
		if (path.toFile().exists()) {
			// The data file is removed first, so an exception while deleting the DCB leaves the
			// file already gone.
			Files.delete(path);
			String dsn = getDsnFromPath(path, dataLib);
			DCB dcb = DCBFactory.getInstance(dsn, filePath, true);
			dcb.deleteDCB();
			EBP.log(true, "HCI001I", new Object[] { "File " + filePath + " deleted." });
		} else {
			throw new IllegalArgumentException("The file to delete was not found.");
		}
	}

	/**
	 * Download.
	 *
	 * @param request the request DTO containing all parameters
	 * @return the download file response DTO
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public DownloadFileResponseDTO download(DownloadFileRequestDTO request) throws IOException {
		
		String filePath = request.getFilePath();
		Integer startRow = request.getStart();
		Integer pageSize = request.getSize();
		SearchFileDTO searchCriteria = request.getSearchFile();
		// A missing hidden-row set is treated as empty.
		Set<Integer> hiddenRows = request.getHiddenRows() != null ? request.getHiddenRows() : Collections.emptySet();

		
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, filePath);
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path " + path);
		}

		if (path == null || !path.toFile().exists()) {
			throw new IllegalArgumentException("File not found.");
		}

		DownloadFileResponseDTO response = new DownloadFileResponseDTO();
		response.setName(path.toFile().getName());

		String dsn = getDsnFromPath(path, dataLib);
		// Files with a DCB are returned as records. Anything else comes back whole as text in the
		// default job charset, with no paging or search.
		if (DCB.exists(dsn, path.toString())) {
			processCobolFile(path, startRow, pageSize, searchCriteria, hiddenRows, response);
		} else {
			String content = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
			response.setContent(content);
		}

		return response;
	}

	/**
	 * Process COBOL file records with pagination and search support.
	 * 
	 * @param path the file path
	 * @param startRow the starting row number (1-based)
	 * @param pageSize the number of records per page
	 * @param searchCriteria the search criteria
	 * @param hiddenRows set of row numbers to be skipped
	 * @param response the response DTO to populate
	 * @throws IOException if an I/O error occurs
	 */
	private void processCobolFile(Path path, Integer startRow, Integer pageSize, 
			SearchFileDTO searchCriteria, Set<Integer> hiddenRows, 
			DownloadFileResponseDTO response) throws IOException {
		
		List<FileRecordDTO> records = new ArrayList<>();
		DCB dcb = DCBFactory.getInstance();
		dcb.setDatasetNamePath(path.toString());
		dcb.loadDCB(false);
		COBOLFile cobolFile = getCOBOLFile(path.toString());
		cobolFile.open(COBOLFile.Mode.READ);

		// rowNumber is the 1-based physical row, counting hidden and unmatched rows. count is the
		// 0-based position among visible matching rows and drives paging.
		Integer rowNumber = 1;
		Integer count = 0;

		byte[] record = cobolFile.read();

		// Reading stops once a page is full, but only when both startRow and pageSize are given;
		// otherwise every record is read.
		while (record != null && (pageSize == null || startRow == null || records.size() < pageSize)) {

			String[] recordData = processRecord(record);
			String recordString = recordData[0];
			String recordHighBytes = recordData[1];
			String recordLowBytes = recordData[2];

			boolean matched = false;

			if (searchCriteria != null) {
				String search = searchCriteria.getSearch();
				String replace = searchCriteria.getReplace();
				Integer searchStartIndex = searchCriteria.getStartIndex();
				Integer searchEndIndex = searchCriteria.getEndIndex();
				Set<Integer> replaceRows = searchCriteria.getReplaceRows();
				Boolean replaceAll = searchCriteria.getReplaceAll();

				String substringToMatch;
				if (searchStartIndex != null && searchEndIndex != null) {
					// Indices are clamped to the record length, so the range 70 to 100 on an
					// 80-character record matches characters 70 to 79.
					int start = Math.min(searchStartIndex, recordString.length());
					int end = Math.min(searchEndIndex, recordString.length());
					substringToMatch = recordString.substring(start, end);
				} else if (searchStartIndex != null) {
					int start = Math.min(searchStartIndex, recordString.length());
					substringToMatch = recordString.substring(start);
				} else {
					substringToMatch = recordString;
				}

				// wildcardMatch must match the whole substring, case-sensitively, with '*' for any
				// run of characters and '?' for exactly one.
				matched = FilenameUtils.wildcardMatch(substringToMatch, search);
				
				// The replacement changes only the returned text, never the file. It needs no
				// index range, a search longer than three characters, and either replaceAll or
				// this 1-based row in replaceRows.
				if (matched && replace != null && searchStartIndex == null && searchEndIndex == null && search.length() > 3 &&
						(replaceAll || (replaceRows != null && !replaceRows.isEmpty() && replaceRows.contains(rowNumber)))) {
					String actualSearchPattern = search;
					// A pattern wrapped in '*' is replaced by its inner text, so "*ABCD*" replaces
					// each "ABCD". Any other pattern is replaced literally, wildcard characters
					// included.
					if (search.startsWith("*") && search.endsWith("*")) {
						actualSearchPattern = search.substring(1, search.length() - 1);
						recordString = recordString.replace(actualSearchPattern, replace);
					} else {
						recordString = recordString.replace(search, replace);
					}
				}
			}

			// hiddenRows holds 1-based row numbers here. A hidden row is left off the page and
			// does not advance count.
			if (!hiddenRows.contains(rowNumber) && (searchCriteria == null || matched)) {

				// A row is returned when its visible position count is at least startRow. With
				// pageSize 50, startRow 0 returns positions 0 to 49 and startRow 50 returns 50 to
				// 99.
				if (startRow == null || count >= startRow) {
					FileRecordDTO fileRecord = new FileRecordDTO();
					fileRecord.setRowNumber(rowNumber);
					fileRecord.setRecord(recordString);
					List<FileRecordDTO> subRows = new ArrayList<>();

					FileRecordDTO subRowHigh = new FileRecordDTO();
					subRowHigh.setRecord(recordHighBytes);
					subRows.add(subRowHigh);

					FileRecordDTO subRowLow = new FileRecordDTO();
					subRowLow.setRecord(recordLowBytes);
					subRows.add(subRowLow);

					fileRecord.setSubRows(subRows);
					records.add(fileRecord);
				}

				count++;
			}

			rowNumber++;
			record = cobolFile.read();
		}

		response.setRecords(records);
		// The maximum record length comes from a DCB loaded separately from the one the COBOLFile
		// reads with.
		response.setMaxRecordLength(dcb.getRecordMaximum());
		cobolFile.close();
	}

	/**
	 * Process a single COBOL record to extract string representation and hex bytes.
	 *
	 * @param record the byte array containing the record data
	 * @return array containing [recordString, recordHighBytes, recordLowBytes]
	 */
	private String[] processRecord(byte[] record) {
		StringBuilder recordString = new StringBuilder();
		StringBuilder recordHighBytes = new StringBuilder();
		StringBuilder recordLowBytes = new StringBuilder();

		for (int i = 0; i < record.length; i++) {
			// Masking with 0xFF turns the signed byte into 0 to 255. Byte 0xC1 gives "c1", so the
			// high row gets 'C' and the low row gets '1' after upper-casing.
			int value = record[i] & 0xFF;
			String hex = Integer.toHexString(value);
			String hexValue = (hex.length() == 1) ? "0" + hex : hex;

			if (isNonPrintableChar(hexValue)) {
				recordString.append('.');
			} else {
				// A printable byte becomes the char with the same numeric code, not a char decoded
				// through the DCB charset.
				recordString.append((char) Integer.parseInt(hexValue, 16));
			}

			recordHighBytes.append(hexValue.charAt(0));
			recordLowBytes.append(hexValue.charAt(1));
		}

		return new String[]{
			recordString.toString(),
			recordHighBytes.toString().toUpperCase(),
			recordLowBytes.toString().toUpperCase()
		};
	}

	/**
	 * Checks if a character is non-printable based on its hexadecimal representation.
	 *
	 * @param hexValue the hex value of the character
	 * @return true if the character is non-printable, false otherwise
	 */
	private boolean isNonPrintableChar(String hexValue) {
		// The comparison is between two-digit lowercase hex strings, which order like their
		// numeric values. Bytes below 0x20, and 0x7F, 0xA0 and 0xAD, are marked non-printable, so
		// "1f" gives '.' and "41" gives 'A'.
		return hexValue.compareTo("20") < 0 || hexValue.compareTo("7f") == 0 || 
			   hexValue.compareTo("a0") == 0 || hexValue.compareTo("ad") == 0 || 
			   hexValue.compareTo("ff") > 0;
	}

	/**
	 * Download file.
	 *
	 * @param filePath the file path
	 * @return the file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public File downloadFile(String filePath) throws IOException {
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, filePath);
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path " + filePath);
		}
		if (path != null && path.toFile().exists()) {
			return path.toFile();
		}
		// A missing file yields null, not an exception.
		return null;
	}

	/**
	 * Checks if is secure path.
	 *
	 * @param filePath the file path
	 * @return true, if is secure path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private boolean isSecurePath(Path filePath) throws IOException {
		// Path.startsWith compares whole name elements, so "/data2/x" does not start with "/data".
		// The canonical check then resolves symlinks, so a link that points outside the library
		// fails.
		Path normalizedPath = filePath.normalize();
		String dataLib = getDataLib();
		Path dataLibPath = Path.of(dataLib);
		String canonicalRequestedPath = filePath.toFile().getCanonicalPath();
		String canonicalBasePath = dataLibPath.toFile().getCanonicalPath();
		return (
				normalizedPath.startsWith(dataLibPath) &&
				canonicalRequestedPath.startsWith(canonicalBasePath) &&
				canonicalRequestedPath.length() <= 255 &&
				!canonicalRequestedPath.contains("..") &&
				!canonicalRequestedPath.contains("./") &&
				!canonicalRequestedPath.contains(".\\")
		);
	}

	/**
	 * Contains symlinks.
	 *
	 * @param path the path
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private boolean containsSymlinks(Path path) throws IOException {
	    File file = path.toFile();
	    return !file.getCanonicalPath().equals(file.getAbsolutePath());
	}

	/**
	 * Gets the number of records.
	 *
	 * @param request the request
	 * @return the number of records
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public Long getNumberOfRecords(DownloadFileRequestDTO request) throws IOException {
		
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, request.getFilePath());
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path " + path);
		}

		if (path == null || !path.toFile().exists()) {
			throw new IllegalArgumentException("File not found.");
		}

		DownloadFileResponseDTO response = new DownloadFileResponseDTO();
		response.setName(path.toFile().getName());

		String dsn = getDsnFromPath(path, dataLib);
		if (DCB.exists(dsn, path.toString())) {
			DCB dcb = DCBFactory.getInstance();
			dcb.setDatasetNamePath(path.toString());
			dcb.loadDCB(false);
			COBOLFile cobolFile = getCOBOLFile(path.toString());
			cobolFile.open(COBOLFile.Mode.READ);

			// This counts matching records, or all records when there is no search.
			long rowNumber = 0;

			byte[] record = cobolFile.read();
			while (record != null) {
				// Matching here runs on getRecordString, which keeps every byte as a char instead
				// of '.', and hidden rows are included in the count.
				String recordString = getRecordString(record);
				boolean matched = false;
				if (request.getSearchFile() != null) {
					String search = request.getSearchFile().getSearch();
					Integer searchStartIndex = request.getSearchFile().getStartIndex();
					Integer searchEndIndex = request.getSearchFile().getEndIndex();
					if (searchStartIndex != null && searchEndIndex != null) {
						int start = Math.min(searchStartIndex, recordString.length());
						int end = Math.min(searchEndIndex, recordString.length());
						matched = FilenameUtils.wildcardMatch(recordString.substring(start, end), search);
					} else if (searchStartIndex != null) {
						int start = Math.min(searchStartIndex, recordString.length());
						matched = FilenameUtils.wildcardMatch(recordString.substring(start), search);
					} else {
						matched = FilenameUtils.wildcardMatch(recordString, search);
					}
				}

				// Determine if the record should be included based on the search criteria
				if (request.getSearchFile() == null || matched) {
					rowNumber++;
				}
				record = cobolFile.read();
			}

			cobolFile.close();
			return rowNumber;
		}

		// Files without a DCB report zero records, whatever their content.
		return 0L;
	}

	/**
	 * Save.
	 *
	 * @param saveFile the save file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public void save(SaveFileDTO saveFile) throws IOException {
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, saveFile.getFilePath());
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path " + path);
		}
		File file = path.toFile();
		if (file.exists()) {
			// Only existing files are written, and a missing file stays absent without error.
			// Files.writeString encodes as UTF-8, whatever the DCB charset.
			Files.writeString(path, saveFile.getFileContent(), StandardOpenOption.TRUNCATE_EXISTING);
		}
	}

	/**
	 * Save file record.
	 *
	 * @param saveFileRecords the save file record
	 * @return the file record response 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public ApplyFileActionResponseDTO saveFileRecords(SaveFileRecordsDTO saveFileRecords) throws IOException {
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, saveFileRecords.getFilePath());
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path " + path);
		}
		// The temporary ".cpy" file sits beside the original, and any leftover one is removed
		// first.
		Path tmpPath = Paths.get(path + ".cpy");
		if (Files.exists(tmpPath)) {
			Files.delete(tmpPath);
		}
		Files.createFile(tmpPath);
		// The backup is taken before any rewriting and is returned so the change can be undone
		// with restoreBackupFile. It is made even when the file turns out to have no DCB.
		Path backupPath = createBackupForUndo(path);

		// Only rewrite when the original file exists, the temporal file is created and it is a COBOL file.
		if (path != null && path.toFile().exists() && tmpPath.toFile().exists()) {
			String dsn = getDsnFromPath(path, dataLib);
			if (DCB.exists(dsn, path.toString())) {

				COBOLFile cobolFile = null;
				COBOLFile cobolFileTmp = null;
				
				try {
					cobolFile = getCOBOLFile(path.toString());
					cobolFile.open(COBOLFile.Mode.READ);

					cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
					cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
					DCB dcb = cobolFile.getDCB();
					// New and modified rows are encoded with this charset, falling back to
					// ISO-8859-1, while the global replace uses the DCB charset as it is.
					String charset = dcb.getCharset() != null ? dcb.getCharset() : "ISO-8859-1";
					Boolean writeError = false;

					// Process search and replace if enabled
					String search = null;
					String replace = null;
					// Replacement on save needs replaceAll set; replaceRows plays no part here.
					if (saveFileRecords.getSearchFile() != null && saveFileRecords.getSearchFile().getReplaceAll()) {
						search = saveFileRecords.getSearchFile().getSearch();
						replace = saveFileRecords.getSearchFile().getReplace();
					}

					// rowNumber is the 0-based index of the next source record, while each DTO row
					// number is 1-based, hence the "- 1" comparisons below.
					Integer rowNumber = 0;
					byte[] record = cobolFile.read();

					Integer startingIndex = 0;
					// The records must be in ascending row order. The first row number sets how
					// many leading source records are copied before any edit is applied.
					if (!saveFileRecords.getRecords().isEmpty() && saveFileRecords.getRecords().get(0).getRowNumber() != null) {
						startingIndex = saveFileRecords.getRecords().get(0).getRowNumber() - 1;
					}
					
					// Example: edited rows 3 and 5 give startingIndex 2. Source indexes 0 and 1
					// are copied here, index 2 is replaced by the first DTO, index 3 is copied,
					// and index 4 is replaced by the second DTO.
					while (record != null && startingIndex > rowNumber) {
						// The global replace applies only to records copied before the first
						// edited row and after the last one; records copied between edited rows
						// keep their bytes.
						if (search != null && replace != null) {
							String recordStr = new String(record, dcb.getCharset());
							recordStr = recordStr.replace(search, replace);
							record = recordStr.getBytes(dcb.getCharset());
						}
						if (!cobolFileTmp.write(record)) {
							writeError = true;
							break;
						}
						rowNumber++;
						record = cobolFile.read();
					}

					for(FileRecordDTO recordDTO : saveFileRecords.getRecords()) {
						// A record without a row number is inserted at the current position, after
						// the source records copied so far.
						if(recordDTO.getRowNumber() == null) {
							// When is a new line appended
							if(!cobolFileTmp.write(recordDTO.getRecord().getBytes(charset))) {
								writeError = true;
								break;
							}
							continue;
						}
						// Write failures in this gap copy set the flag without leaving the loop;
						// applyChangesToFile then discards the temporary file.
						while (record != null && recordDTO.getRowNumber() - 1 > rowNumber) {
							if (!cobolFileTmp.write(record)) {
								writeError = true;
							}
							rowNumber++;
							record = cobolFile.read();
						}
						// hiddenRows is compared here with the 0-based source index. Hidden source
						// records are copied through untouched before the edit at this position is
						// applied.
						if(saveFileRecords.getHiddenRows().contains(rowNumber)) {
							while (record != null && saveFileRecords.getHiddenRows().contains(rowNumber)) {
								if (!cobolFileTmp.write(record)) {
									writeError = true;
								}
								rowNumber++;
								record = cobolFile.read();
							}
							if(recordDTO.getRowNumber() - 1 == rowNumber && !recordDTO.getDeleted()) {
								// When a row is added or modified in the middle of hidden rows
								if(!cobolFileTmp.write(recordDTO.getRecord().getBytes(charset))) {
									writeError = true;
									break;
								}
								rowNumber++;
								record = cobolFile.read();
							} else if(recordDTO.getRowNumber() - 1 == rowNumber && recordDTO.getDeleted()) {
								// When a row is deleted in the middle of hidden rows
								rowNumber++;
								record = cobolFile.read();
							}
						} else {					
							// A modified row writes the new text in place of the source record,
							// and a deleted row skips the source record without writing it.
							if(recordDTO.getRowNumber() - 1 == rowNumber && !recordDTO.getDeleted()) {
								// When a row is added or modified
								if(!cobolFileTmp.write(recordDTO.getRecord().getBytes(charset))) {
									writeError = true;
									break;
								}
								rowNumber++;
								record = cobolFile.read();
							} else if(recordDTO.getRowNumber() - 1 == rowNumber && recordDTO.getDeleted()) {
								// When a row is deleted
								rowNumber++;
								record = cobolFile.read();
							}
						}
					}
					// Continue writting the remaining records if the selected row is before the end of the file.
					while (record != null) {
						// Process search and replace if enabled
						if (search != null && replace != null) {
							String recordStr = new String(record, dcb.getCharset());
							recordStr = recordStr.replace(search, replace);
							record = recordStr.getBytes(dcb.getCharset());
						}
						if (!cobolFileTmp.write(record)) {
							writeError = true;
							break;
						}
						rowNumber++;
						record = cobolFile.read();
					}
								
					applyChangesToFile(cobolFile, cobolFileTmp, path, tmpPath, writeError);
					
				} catch (IOException e) {
					// The backup is removed only while the original still exists. If the original
					// was deleted before a failed rename, the backup is kept as the remaining
					// copy.
					if (backupPath != null && Files.exists(path)) {
						unlockAndDeleteFile(backupPath);
					}
					throw e;
				} catch (InterruptedException e) {
					// The interrupt flag is set again before the exception is wrapped, so callers
					// can still see it.
					Thread.currentThread().interrupt();
					throw new IOException("Operation interrupted", e);
				} finally {
					safeClose(cobolFile);
					safeClose(cobolFileTmp);
				}
			}
		}
		
		ApplyFileActionResponseDTO response = new ApplyFileActionResponseDTO();
		if (backupPath != null) {
			response.setBackupFileName(backupPath.toString());
		}
		return response;

	}

	private static class ClipboardManager {
		private static final String CLIPBOARD_DIR;
		
		static {
			// The directory is HOME/tempspool/clipboard, using "temp_spool" when the property is
			// unset. If that fails it falls back to tmpdir/ebp_clipboard, and as a last resort to
			// tmpdir itself.
			String clipboardDir = null;
			try {
				String homeDir = EBP.getHome();
				String tempSpool = EBPConfig.getPropertyString("tempspool");
				if (tempSpool == null) {
					tempSpool = "temp_spool";
				}
				
				Path clipboardPath = Paths.get(homeDir, tempSpool, "clipboard");
				clipboardDir = clipboardPath.toString();
				
				// Create the directory if it doesn't exist
				Files.createDirectories(clipboardPath);
			} catch (Exception e) {
				System.err.println("Failed to initialize clipboard directory: " + e.getMessage());
				e.printStackTrace();
				
				// Fallback to system temp directory if main initialization fails
				try {
					Path fallbackPath = Paths.get(System.getProperty("java.io.tmpdir"), "ebp_clipboard");
					Files.createDirectories(fallbackPath);
					clipboardDir = fallbackPath.toString();
					System.err.println("Using fallback clipboard directory: " + clipboardDir);
				} catch (Exception fallbackException) {
					System.err.println("Failed to create fallback clipboard directory: " + fallbackException.getMessage());
					clipboardDir = System.getProperty("java.io.tmpdir"); // Use system temp as last resort
				}
			}
			CLIPBOARD_DIR = clipboardDir;
		}
		
		public static String storeRecords(List<byte[]> records) {
			if (CLIPBOARD_DIR == null) {
				System.err.println("Clipboard directory not initialized");
				return null;
			}
			
			// Generate a safe filename using only alphanumeric characters and hyphens
			// Then use Paths.get() to ensure platform-independent path handling
			String clipboardId = UUID.randomUUID().toString();
			// A random UUID string holds only hex digits and hyphens, so this replacement leaves
			// it unchanged and the id always passes the check in getRecords.
			clipboardId = clipboardId.replaceAll("[^a-zA-Z0-9\\-]", "_");
			
			// Use Paths.get() for platform-independent path construction
			Path clipboardPath = Paths.get(CLIPBOARD_DIR, clipboardId + ".clip");
			
			try (ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(clipboardPath.toFile()))) {
				// Create a new ArrayList that is explicitly Serializable
				ArrayList<byte[]> serializableRecords = new ArrayList<>(records);
				// All records are written with Java serialization as one list of byte arrays, one
				// element per record, in file order.
				oos.writeObject(serializableRecords);
				return clipboardId;
			} catch (IOException e) {
				System.err.println("Failed to write clipboard file: " + e.getMessage());
				// A failed write returns null, and CUT and CUTBLOCK pass that null on as the
				// clipboard id.
				return null;
			}
		}
		
		@SuppressWarnings("unchecked")
		public static List<byte[]> getRecords(String clipboardId) {
			// Only letters, digits and hyphens are accepted, so an id cannot carry a path
			// separator or "..".
			if (clipboardId == null || !clipboardId.matches("[a-zA-Z0-9\\-]+")) {
				return Collections.emptyList();
			}
			
			// Use Paths.get() for platform-independent path construction
			Path clipboardPath = Paths.get(CLIPBOARD_DIR, clipboardId + ".clip");
			if (!Files.exists(clipboardPath)) {
				return Collections.emptyList();
			}
			
			try (ObjectInputStream ois = new ObjectInputStream(
					new FileInputStream(clipboardPath.toFile()))) {
				return (List<byte[]>) ois.readObject();
			} catch (IOException | ClassNotFoundException e) {
				System.err.println("Failed to read clipboard file: " + e.getMessage());
				return Collections.emptyList();
			}
		}
		
		/**
		 * Clipboard files are not removed after a paste, so the same id can be pasted again until
		 * cleanupOldClipboards deletes it.
		 */
		public static boolean hasClipboard(String clipboardId) {
			if (clipboardId == null) {
				return false;
			}
			
			// Use Paths.get() for platform-independent path construction
			Path clipboardPath = Paths.get(CLIPBOARD_DIR, clipboardId + ".clip");
			return Files.exists(clipboardPath);
		}
	}

	@Override
	public void cleanupOldClipboards(long maxAgeMillis) throws IOException {
		// Only ".clip" files directly in the directory that were last modified before now minus
		// maxAgeMillis are deleted. A value of 3600000 removes clips older than one hour.
		long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
		Files.list(Paths.get(ClipboardManager.CLIPBOARD_DIR))
			.filter(path -> path.toString().endsWith(".clip"))
			.filter(path -> {
				try {
					return Files.getLastModifiedTime(path).toMillis() < cutoffTime;
				} catch (IOException e) {
					return false;
				}
			})
			.forEach(path -> {
				try {
					Files.delete(path);
				} catch (IOException e) {
					EBP.log(true, "HCI001E", new Object[] { "Could not delete clipboard file " + path + ". " + e.getMessage() });
				}
			});
	}

	@Override
	public void cleanupOldBackupFiles(long maxAgeMillis) throws IOException {
		String dataLib = getDataLib();
		long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
		// Only the top level of the data library is listed, so backups beside files in
		// subdirectories are not reached. Any name containing ".bak." counts as a backup.
		Files.list(Paths.get(dataLib))
			.filter(path -> path.toString().contains(".bak."))
			.filter(path -> {
				try {
					return Files.getLastModifiedTime(path).toMillis() < cutoffTime;
				} catch (IOException e) {
					return false;
				}
			})
			.forEach(path -> {
				try {
					Files.delete(path);
				} catch (IOException e) {
					EBP.log(true, "HCI001E", new Object[] { "Could not delete backup file " + path + ". " + e.getMessage() });
				}
			});
	}
	
	/**
	 * Creates a backup of the original file for undo operations.
	 * 
	 * This method creates a timestamped backup copy of the file before any modifications
	 * are made. The backup file is used by the undo operation to restore the file
	 * to its previous state if needed.
	 * 
	 * Backup files are named with the pattern: originalFile.bak.timestamp
	 * where timestamp is the current system time in milliseconds.
	 * 
	 * @param originalPath Path to the original file
	 * @return Path to the backup file, or null if the original file doesn't exist
	 * @throws IOException If there's an error creating the backup file
	 */
	private Path createBackupForUndo(Path originalPath) throws IOException {
		// A missing original yields null, and callers then return no backup name.
		if (!Files.exists(originalPath)) {
			return null;
		}
		
		String timestamp = String.valueOf(System.currentTimeMillis());
		// The name is the original path plus ".bak." and the epoch milliseconds, and callers pass
		// this full path back to restore or delete it. Two backups in the same millisecond
		// overwrite each other.
		Path backupPath = Paths.get(originalPath.toString() + ".bak." + timestamp);
		Files.copy(originalPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
		return backupPath;
	}

	/**
	 * Restores a file from its backup for undo operations.
	 * 
	 * This method restores a file to its previous state by replacing the current file
	 * with a backup copy. This is used to implement undo functionality for file operations.
	 * 
	 * @param restoreBackup DTO containing the file path and backup file name
	 * @throws IOException If there's an error during the restore operation
	 */
	@Override
	public void restoreBackupFile(RestoreBackupFileDTO restoreBackup) throws IOException {
		String dataLib = getDataLib();
		Path currentPath = Paths.get(dataLib, restoreBackup.getFilePath());
		// The backup name is a full path, as returned by saveFileRecords and applyAction, and is
		// not joined to the data library.
		Path backupPath = Paths.get(restoreBackup.getBackupFileName());
		if (!isSecurePath(currentPath)) {
			throw new IllegalArgumentException("Illegal file path " + currentPath);
		}
		if (!isSecurePath(backupPath)) {
			throw new IllegalArgumentException("Illegal file path " + backupPath);
		}
		
		if (!Files.exists(backupPath)) {
			throw new IOException("Backup file for undo operation not found");
		}
		
		// REPLACE_EXISTING lets the move overwrite the current file even if the delete did not
		// succeed. The backup is moved, so a restore consumes it.
		try {
			// Unlock and delete the current file
			unlockAndDeleteFile(currentPath);
			
			// Move backup to current path
			Files.move(backupPath, currentPath, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IOException("Failed to perform undo operation: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes all backup files associated with a source file.
	 * 
	 * This method removes temporary backup files created during file operations.
	 * These files are kept for a limited time to support undo operations, but
	 * should be cleaned up when no longer needed.
	 * 
	 * @param deleteBackupFiles DTO containing the list of backup files to delete
	 * @throws IOException If there's an error during the deletion process
	 */
	@Override
	public void deleteBackupFiles(DeleteBackupFilesDTO deleteBackupFiles) throws IOException {
		if (deleteBackupFiles == null || deleteBackupFiles.getBackupFiles() == null || 
			deleteBackupFiles.getBackupFiles().isEmpty()) {
			return;
		}
		
		List<String> backupFiles = deleteBackupFiles.getBackupFiles();
		for (String backupFile : backupFiles) {
			// Entries are full paths. An entry that fails the path check throws after the earlier
			// entries have already been deleted.
			Path backupPath = Paths.get(backupFile);
			if (!isSecurePath(backupPath)) {
				throw new IllegalArgumentException("Illegal file path " + backupPath);
			}
			// File.delete reports failure only by returning false, so a missing file is passed
			// over without error.
			backupPath.toFile().delete();
		}
	}

	/**
	 * Applies a file action (MOVE, COPY, DELETE, REPEAT, CUT, PASTE) to the file.
	 * 
	 * This method processes file operations by reading the original file, applying the requested
	 * action, and writing the result to a temporary file. After successful processing, the 
	 * original file is replaced with the temporary file.
	 * 
	 * The method supports several types of operations:
	 * - Row-based operations: MOVE, COPY, DELETE, REPEAT
	 * - Block-based operations: MOVEBLOCK, COPYBLOCK, DELETEBLOCK
	 * - Clipboard operations: CUT, CUTBLOCK, PASTE
	 * - Shift operations: SHIFTLEFT, SHIFTRIGHT
	 * 
	 * @param applyAction DTO containing the file path, action type, row numbers, and additional parameters
	 * @return Response DTO with the path of the created backup file for undo capability
	 * @throws IOException If there's an error accessing or manipulating the file
	 */
	@Override
	public ApplyFileActionResponseDTO applyAction(ApplyFileActionDTO applyAction) throws IOException {
		String dataLib = getDataLib();
		Path path = Paths.get(dataLib, applyAction.getFilePath());
		if (!isSecurePath(path)) {
			throw new IllegalArgumentException("Illegal file path: " + path);
		}
		
		// The backup is taken before the existence check; for a missing file it is null and the
		// IOException below follows.
		Path backupPath = createBackupForUndo(path);
		
		// Temporary file to process all actions
		Path tmpPath = Paths.get(path + ".cpy");
		if (Files.exists(tmpPath)) {
			Files.delete(tmpPath);
		}
		Files.createFile(tmpPath);
		
		// Validate that the original file exists and temporary file was created
		if (path == null || !path.toFile().exists()) {
			throw new IOException("Original file does not exist");
		}
		if (!tmpPath.toFile().exists()) {
			throw new IOException("Failed to create temporary file");
		}
		
		// Verify this is a valid mainframe dataset
		String dsn = getDsnFromPath(path, dataLib);
		// Only datasets with a DCB can be processed record by record, so plain files are rejected.
		if (!DCB.exists(dsn, path.toString())) {
			// Exit if the file is not a COBOL/mainframe file
			throw new IOException("Dataset does not exist: " + dsn);
		}

		// File handlers for reading the original and writing to the temporary file
		COBOLFile cobolFile = null;
		COBOLFile cobolFileTmp = null;
		
		try {
			// Open the original file for reading
			cobolFile = getCOBOLFile(path.toString());
			cobolFile.open(COBOLFile.Mode.READ);
	
			// Open the temporary file for writing
			cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
			cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
			
			// Process the file with the requested action
			boolean writeError = processFileWithAction(applyAction, cobolFile, cobolFileTmp);
			
			// Replace the original file with the processed temporary file
			applyChangesToFile(cobolFile, cobolFileTmp, path, tmpPath, writeError);
		
		} catch (IOException e) {
			// The backup is removed only while the original still exists. If the original was
			// deleted before a failed rename, the backup is kept as the remaining copy.
			if (backupPath != null && Files.exists(path)) {
				unlockAndDeleteFile(backupPath);
			}
			throw e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Operation interrupted", e);
		} finally {
			// Always close files to release resources
			safeClose(cobolFile);
			safeClose(cobolFileTmp);
		}
		
		// Prepare the response with the backup file name and clipboard ID (if applicable)
		ApplyFileActionResponseDTO response = new ApplyFileActionResponseDTO();
		response.setClipboardId(applyAction.getClipboardId());
		if (backupPath != null) {
			response.setBackupFileName(backupPath.toString());
		}
		return response;
	}
	
	/**
	 * Applies the processed changes from the temporary file to the original file.
	 * 
	 * This method:
	 * 1. Closes both file handlers to ensure all data is written
	 * 2. Attempts to unlock and delete the original file
	 * 3. Renames the temporary file to replace the original
	 * 
	 * The method implements retry logic for file operations that might temporarily fail
	 * due to file locks or other transient issues.
	 * 
	 * @param cobolFile Handler for the original file
	 * @param cobolFileTmp Handler for the temporary file
	 * @param path Path to the original file
	 * @param tmpPath Path to the temporary file
	 * @param writeError Flag indicating if there was an error during processing
	 * @throws IOException If the file operations fail
	 * @throws InterruptedException If the operation is interrupted during wait
	 */
	private void applyChangesToFile(COBOLFile cobolFile, COBOLFile cobolFileTmp, Path path, Path tmpPath, Boolean writeError) throws IOException, InterruptedException {
		// Ensure all file handlers are closed
		safeClose(cobolFile);
		// Both handles are closed before the delete and rename so that no open handle holds either
		// file. The callers' finally blocks close them again, which safeClose tolerates.
		safeClose(cobolFileTmp);
		
		if (writeError) {
			// If there was an error writing, delete the temporary file and throw exception
			unlockAndDeleteFile(tmpPath);
			// The temporary file's DCB is removed with it, which leaves the original file and its
			// DCB untouched.
			cobolFileTmp.getDCB().deleteDCB();
			throw new IOException("Could not write to the file.");
		} else {				
			// Attempt to delete the original file and rename the temporary file
			// Try to unlock the file before renaming
			System.gc(); // Suggest garbage collection to release file locks
			// Only the original's data file is deleted; its DCB stays and describes the renamed
			// file. Only the temporary file's DCB is removed.
			unlockAndDeleteFile(path);
			if (cobolFileTmp != null && cobolFileTmp.getDCB() != null) {
				cobolFileTmp.getDCB().deleteDCB();
			}
			
			// Attempt to rename with retries and delays
			boolean renamed = false;
			File targetFile = path.toFile();
			File tempFile = tmpPath.toFile();
			
			// Try multiple times to rename the file
			for (int i = 0; i < 3; i++) {
				// There are up to three rename attempts 200 ms apart, about 0.4 s of waiting
				// before failing.
				renamed = tempFile.renameTo(targetFile);
				if (renamed) {
					break;
				}
				TimeUnit.MILLISECONDS.sleep(200);
			}
			
			// The original has already been deleted at this point, so after a failed rename the
			// data exists only in the ".cpy" file and the backup.
			if (!renamed) {
				throw new IOException("Failed to rename temporary file to target path");
			}
		}	
	}
	
	/**
	 * Safely closes a COBOLFile handler with error logging.
	 * 
	 * This method ensures that file handlers are closed even if exceptions occur during close,
	 * preventing resource leaks.
	 * 
	 * @param file The COBOLFile to close
	 */
	private void safeClose(COBOLFile file) {
		if (file != null) {
			try {
				// Close errors are logged as warnings and swallowed, so a failure closing one
				// handle never prevents closing the other.
				file.close();
			} catch (Exception e) {
				EBP.log(true, "HCI001W", new Object[] { "Error closing file: " + e.getMessage() });
			}
		}
	}
	
	/**
	 * Attempts to unlock and delete a file with retry logic.
	 * 
	 * This method:
	 * 1. Forces garbage collection to release file locks
	 * 2. Makes multiple attempts to delete the file with delays between attempts
	 * 3. Returns success status to allow the caller to handle failures
	 * 
	 * @param path Path to the file to delete
	 * @return true if the file was successfully deleted, false otherwise
	 */
	private boolean unlockAndDeleteFile(Path path) {
		// A missing file counts as deleted.
		if (path == null || !Files.exists(path)) {
			return true;
		}
		
		File file = path.toFile();
		
		// Force garbage collection to release any file locks
		System.gc();
		
		// Try multiple times to delete the file
		for (int i = 0; i < 3; i++) {
			// There are three attempts 100 ms apart. An interrupt during the wait sets the flag
			// again, but the attempts continue. Every caller in this class ignores the return
			// value.
			if (file.delete()) {
				return true;
			}
			
			// Wait before trying again
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		return false;
	}
	
	/**
	 * Processes a file by applying the specified action to each record.
	 * 
	 * This method reads records from the original file and applies the requested action
	 * (MOVE, COPY, DELETE, etc.) before writing to the temporary file. It handles both
	 * row-based and block-based operations.
	 * 
	 * Some actions require preloading records due to their nature (e.g., when targetRowNumber
	 * comes before rowNumber in the file). This method handles both sequential and preloaded
	 * record processing based on the action type.
	 * 
	 * The method delegates specific action handling to specialized methods (processSourceRowAction,
	 * processTargetRowAction) based on the current row number in the file.
	 * 
	 * @param applyAction Action to perform (MOVE, COPY, DELETE, etc.)
	 * @param cobolFile Handler for the original file
	 * @param cobolFileTmp Handler for the temporary file
	 * @return true if there was an error during processing, false otherwise
	 * @throws IOException If there's an error reading or writing records
	 */
	private boolean processFileWithAction(ApplyFileActionDTO applyAction, COBOLFile cobolFile, COBOLFile cobolFileTmp) throws IOException {
		// Action row numbers are 0-based here, unlike the 1-based rows of saveFileRecords and
		// download.
		int rowNumber = 0;
		List<byte[]> originalRecordList = new ArrayList<>();
		boolean writeError = false;
		
		// For certain actions, we need to preload records that will be moved/copied
		if (shouldPreloadRecords(applyAction)) {
			// When the target comes before the source, the source rows are read first so they can
			// be written at the target. The file is then reopened to read from the start.
			preloadRecords(applyAction, cobolFile, originalRecordList);
			
			// Close and reopen the file to start reading from the beginning
			cobolFile.close();
			cobolFile.open(COBOLFile.Mode.READ);
			rowNumber = 0;
		}

		// Read the first record
		byte[] record = cobolFile.read();
		
		// Special case: if the file is empty and the action is PASTE, add the pasted record
		if (record == null && "PASTE".equals(applyAction.getAction())) {
			// On an empty file only PASTE writes anything, and then only the clipboard records.
			processPaste(applyAction, null, cobolFileTmp);
		}

		// Continue reading records until end of file or error
		while (record != null && !writeError) {
			// Process the source row where the action is initiated
			if (rowNumber == applyAction.getRowNumber().intValue()) {
				writeError = processSourceRowAction(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
				
				// For block actions, skip to the end of the block if processing was successful
				if (writeError || isBlockAction(applyAction)) {
					if (writeError) {
						return true;
					}
					
					// The block helpers have already read rows up to endRowNumber, so the next
					// read returns the row after the block and rowNumber is set to match.
					rowNumber = applyAction.getEndRowNumber() + 1;
					record = cobolFile.read();
					continue;
				}
			}
			
			// Process the target row where records will be moved/copied to
			if (Integer.valueOf(rowNumber).equals(applyAction.getTargetRowNumber())) {
				// With a preloaded MOVE, the record is written here at the target and only dropped
				// at the source row. For COPY it is written at both places.
				writeError = processTargetRowAction(applyAction, record, originalRecordList, cobolFileTmp);
				if (writeError) {
					return true;
				}
			}
			
			// Write the current record to the temporary file if it's not the source or target row
			if (rowNumber != applyAction.getRowNumber() && 
				!Integer.valueOf(rowNumber).equals(applyAction.getTargetRowNumber())) {
				if (!cobolFileTmp.write(record)) {
					return true;
				}
			}
			
			// Move to the next row
			rowNumber++;
			record = cobolFile.read();
		}
		
		// Handle special case: target row beyond the end of file with preloaded records
		if (Integer.valueOf(rowNumber).equals(applyAction.getTargetRowNumber()) && !originalRecordList.isEmpty()) {
			// A target equal to the record count appends after the last record. For example, with
			// 10 records and target 10, the moved or copied rows go at the end.
			writeError = processTargetRowAction(applyAction, null, originalRecordList, cobolFileTmp);
		}
		
		return writeError;
	}
	
	/**
	 * Determines if records need to be preloaded before processing the file.
	 * 
	 * Some actions (MOVE, COPY, MOVEBLOCK, COPYBLOCK) may require records to be read
	 * from a later position in the file before they are encountered sequentially.
	 * This method checks if the action requires preloading and if the target row
	 * comes before the source row in the file.
	 * 
	 * @param applyAction Action to be applied to the file
	 * @return true if records need to be preloaded, false otherwise
	 */
	private boolean shouldPreloadRecords(ApplyFileActionDTO applyAction) {
		String action = applyAction.getAction();
		// Only a target strictly before the source needs preloading. A later target finds the
		// records already collected in originalRecordList.
		return ("MOVE".equals(action) || "COPY".equals(action) || 
				"MOVEBLOCK".equals(action) || "COPYBLOCK".equals(action)) &&
				applyAction.getTargetRowNumber() != null && 
				applyAction.getTargetRowNumber() < applyAction.getRowNumber();
	}
	
	/**
	 * Preloads records from the source row (or block of rows) into memory.
	 * 
	 * This method reads the records that will be moved or copied in memory so they
	 * can be applied at the target row, which comes earlier in the file.
	 * 
	 * For block operations, it reads all records from the starting row to the ending row.
	 * For single-row operations, it reads only the source row.
	 * 
	 * After preloading, the file should be closed and reopened to start reading from
	 * the beginning again.
	 * 
	 * @param applyAction Action containing row numbers and action type
	 * @param cobolFile Handler for the COBOL file
	 * @param originalRecordList List where preloaded records will be stored
	 * @throws IOException If there's an error reading records
	 */
	private void preloadRecords(ApplyFileActionDTO applyAction, COBOLFile cobolFile, List<byte[]> originalRecordList) throws IOException {
		int rowNumber = 0;
		byte[] record = cobolFile.read();
		
		while (record != null) {
			if (rowNumber == applyAction.getRowNumber()) {
				originalRecordList.add(record);
				
				// For block actions, read all records in the range
				if (applyAction.getEndRowNumber() != null) {
					// Example: source 4 and end 6 load rows 4, 5 and 6. Reading stops early at end
					// of file.
					for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
						record = cobolFile.read();
						if (record == null) {
							break;
						}
						originalRecordList.add(record);
						rowNumber++;
					}
				}
				break;
			}
			rowNumber++;
			record = cobolFile.read();
		}
	}
	
	/**
	 * Processes actions at the source row (where the operation is initiated).
	 * 
	 * This method handles the various actions that can be performed at the source row:
	 * - MOVE: Marks the record for moving to the target row
	 * - COPY: Copies the record without removing it from the source
	 * - DELETE: Excludes the record from the output
	 * - REPEAT: Duplicates the record multiple times
	 * - CUT/CUTBLOCK: Stores the record(s) in the clipboard for later pasting
	 * - PASTE: Inserts clipboard content at the source row
	 * - SHIFTLEFT/SHIFTRIGHT: Shifts the record content left or right
	 * - MOVEBLOCK/COPYBLOCK/DELETEBLOCK: Performs the operation on a range of rows
	 * 
	 * Some actions (MOVEBLOCK, DELETEBLOCK, CUTBLOCK) require reading additional rows
	 * beyond the current one.
	 * 
	 * @param applyAction The action being applied to the record
	 * @param record The current record being processed
	 * @param originalRecordList List to store records for actions that need them later
	 * @param cobolFileTmp Handler for the temporary file being written
	 * @param cobolFile Handler for the original file
	 * @param rowNumber Current row number being processed
	 * @return true if there was an error during processing, false otherwise
	 * @throws IOException If there's an error reading or writing records
	 */
	private boolean processSourceRowAction(ApplyFileActionDTO applyAction, byte[] record, 
			List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
		
		String action = applyAction.getAction();
		String clipboardId = null;
		
		switch (action) {
			case "MOVE":
				// For MOVE: only write the record if it's already at the target position
				if (applyAction.getTargetRowNumber() != rowNumber) {
					originalRecordList.add(record);
					return false;  // Don't write to temp file yet
				}
				return !cobolFileTmp.write(record);
				
			case "MOVEBLOCK":
				return processMoveBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
				
			case "COPY":
				// For COPY: add to the list but still write to temp file
				originalRecordList.add(record);
				return !cobolFileTmp.write(record);
				
			case "COPYBLOCK":
				return processCopyBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
				
			case "CUT":
				// For CUT: store in clipboard, don't write to temp file
				originalRecordList.add(record);
				// The clipboard gets the single cut record; the returned id reaches the response
				// through applyAction.
				clipboardId = ClipboardManager.storeRecords(originalRecordList);
				applyAction.setClipboardId(clipboardId);
				return false;  // Don't write to temp file
				
			case "CUTBLOCK":
				// For CUTBLOCK: store block in clipboard, don't write to temp file
				clipboardId = processCutBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
				applyAction.setClipboardId(clipboardId);
				return false;  // Don't write to temp file
				
			case "PASTE":
				// For PASTE: insert clipboard content at this source row
				return processPaste(applyAction, record, cobolFileTmp);
				
			case "REPEAT":
				// For REPEAT: write the record multiple times
				if (!cobolFileTmp.write(record)) {
					return true;  // Error writing
				}
				// Repeat additional times if requested
				int repeatCount = applyAction.getRepeatCount() != null ? applyAction.getRepeatCount() : 1;
				for (int i = 0; i < repeatCount; i++) {
					if (!cobolFileTmp.write(record)) {
						return true;  // Error writing
					}
				}
				return false;  // Successfully processed
				
			case "DELETE":
				// For DELETE: skip this row (don't write to temp file)
				return false;
				
			case "DELETEBLOCK":
				// For DELETEBLOCK: read and skip multiple rows (don't write to temp file)
				for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
					byte[] nextRecord = cobolFile.read();
					if (nextRecord == null) {
						break;  // End of file reached
					}
					// Skip these rows (don't write to temp file)
				}
				return false;  // Don't write the current record to temp file
				
			case "SHIFTLEFT":
				// For SHIFTLEFT: shift the record content left and write to temp file
				return processShiftLeft(applyAction, record, cobolFileTmp, cobolFile);
				
			case "SHIFTRIGHT":
				// For SHIFTRIGHT: shift the record content right and write to temp file
				return processShiftRight(applyAction, record, cobolFileTmp, cobolFile);
				
			default:
				// For other actions or no action: just write the record
				return !cobolFileTmp.write(record);
		}
	}
	
	/**
	 * Processes a CUTBLOCK operation by storing the block of rows in the clipboard.
	 * 
	 * This method reads the rows of the block and stores them in a clipboard for later pasting.
	 * The rows are not written to the output file.
	 * 
	 * @param applyAction Action containing the cut parameters
	 * @param record Current record at the start of the block
	 * @param originalRecordList List to store the cut records
	 * @param cobolFileTmp Handler for the temporary file (not used in this method)
	 * @param cobolFile Handler for the source file
	 * @param rowNumber Current row number being processed
	 * @return The clipboard ID needed to paste the cut content
	 * @throws IOException If there's an error reading records
	 */
	private String processCutBlock(ApplyFileActionDTO applyAction, byte[] record, 
			List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
		
		byte[] blockRecord = record;
		originalRecordList.add(blockRecord);
		
		// Add all records in the block to the clipboard
		for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
			blockRecord = cobolFile.read();
			if (blockRecord == null) {
				break;
			}
			originalRecordList.add(blockRecord);
		}
		
		// Store the block in the clipboard
		return ClipboardManager.storeRecords(originalRecordList);
	}
	
	/**
	 * Processes a PASTE operation by inserting clipboard content.
	 * 
	 * This method retrieves content from the clipboard and inserts it at the specified row
	 * in the file. The paste can be positioned either before or after the current row
	 * based on the isBefore flag.
	 * 
	 * @param applyAction Action containing the paste parameters and clipboard ID
	 * @param record Current record to be positioned before or after pasted content
	 * @param cobolFileTmp Handler for the temporary file
	 * @return true if there was an error during processing, false otherwise
	 * @throws IllegalArgumentException If the clipboard cannot be found
	 */
	private boolean processPaste(ApplyFileActionDTO applyAction, byte[] record, 
			COBOLFile cobolFileTmp) {
		
		String clipboardId = applyAction.getClipboardId();
		if (clipboardId == null || !ClipboardManager.hasClipboard(clipboardId)) {
			// A missing or unknown clipboard id aborts the whole action with
			// IllegalArgumentException, which is not an IOException.
			throw new IllegalArgumentException("There is nothing to paste in the clipboard.");
		}
		
		List<byte[]> clipboardRecords = ClipboardManager.getRecords(clipboardId);
		// getRecords returns an empty list on any read failure, so an unreadable clip behaves like
		// an empty one.
		if (clipboardRecords == null || clipboardRecords.isEmpty()) {
			// If clipboard is empty, just write the current record if it exists
			return record != null && !cobolFileTmp.write(record);
		}
		
		// With isBefore false, the current record is written first and the clipboard rows follow;
		// with true, the clipboard rows come ahead of it.
		boolean isBefore = applyAction.getIsBefore() != null ? applyAction.getIsBefore() : false;
		// For PASTE: write the current record first (if isBefore is false and record exists)
		if (!isBefore && record != null) {
			if (!cobolFileTmp.write(record)) {
				return true;  // Error writing
			}
		}
		
		// Then write all records from the clipboard
		for (byte[] clipboardRecord : clipboardRecords) {
			if (clipboardRecord != null && !cobolFileTmp.write(clipboardRecord)) {
				return true;  // Error writing
			}
		}
		
		// If isBefore is true and record exists, write the current record after the pasted content
		if (isBefore && record != null && !cobolFileTmp.write(record)) {
			return true;  // Error writing
		}
		
		return false;  // Successfully processed
	}
	
	/**
	 * Processes a SHIFTLEFT operation by removing characters from the beginning of a record.
	 * 
	 * This method shifts the record content left by removing a specified number of characters
	 * from the beginning. If the shift amount is greater than or equal to the record length,
	 * the record becomes empty.
	 * 
	 * @param applyAction Action containing the shift amount
	 * @param record Current record to be shifted
	 * @param cobolFileTmp Handler for the temporary file
	 * @param cobolFile Handler for the original file
	 * @return true if there was an error during processing, false otherwise
	 * @throws IOException If there's an error reading or writing records
	 */
	private boolean processShiftLeft(ApplyFileActionDTO applyAction, byte[] record, 
			COBOLFile cobolFileTmp, COBOLFile cobolFile) throws IOException {
		
		// If record is null, just return false (no error)
		if (record == null) {
			return false;
		}
		
		DCB dcb = cobolFile.getDCB();
		int shiftAmount = applyAction.getShiftAmount() != null ? applyAction.getShiftAmount() : 1;
		
		// Convert the record to a string
		String recordStr = new String(record, dcb.getCharset());
		
		// Shift left by removing the first shiftAmount characters
		if (shiftAmount >= recordStr.length()) {
			// The result is shorter and is not padded: "ABCDEF" shifted by 2 becomes "CDEF", and a
			// shift of 6 or more gives an empty record. Lengths count characters in the DCB
			// charset, not bytes.
			recordStr = "";
		} else {
			recordStr = recordStr.substring(shiftAmount);
		}
		
		// Convert back to bytes
		return !cobolFileTmp.write(recordStr.getBytes(dcb.getCharset()));
	}
	
	/**
	 * Processes a SHIFTRIGHT operation by adding spaces at the beginning of a record.
	 * 
	 * This method shifts the record content right by adding a specified number of spaces
	 * at the beginning and removing characters from the end to maintain the original
	 * record length (LRECL).
	 * 
	 * @param applyAction Action containing the shift amount
	 * @param record Current record to be shifted
	 * @param cobolFileTmp Handler for the temporary file
	 * @param cobolFile Handler for the original file
	 * @return true if there was an error during processing, false otherwise
	 * @throws IOException If there's an error reading or writing records
	 */
	private boolean processShiftRight(ApplyFileActionDTO applyAction, byte[] record, 
			COBOLFile cobolFileTmp, COBOLFile cobolFile) throws IOException {
		
		// If record is null, just return false (no error)
		if (record == null) {
			return false;
		}
		
		DCB dcb = cobolFile.getDCB();
		int shiftAmount = applyAction.getShiftAmount() != null ? applyAction.getShiftAmount() : 1;
		
		// Convert the record to a string
		String recordStr = new String(record, dcb.getCharset());
		int recordLength = dcb.getLrecl();
		
		// Create the shifted record by adding spaces at the beginning and removing from the end
		StringBuilder shiftedRecord = new StringBuilder();
		
		// Add spaces for the shift amount
		for (int i = 0; i < shiftAmount; i++) {
			shiftedRecord.append(' ');
		}
		
		// Add the original record content, up to the maximum length
		int maxContentLength = recordLength - shiftAmount;
		if (maxContentLength > 0) {
			shiftedRecord.append(recordStr, 0, Math.min(recordStr.length(), maxContentLength));
		}
		
		// Ensure the record is exactly the record length
		String finalRecord = shiftedRecord.toString();
		if (finalRecord.length() > recordLength) {
			finalRecord = finalRecord.substring(0, recordLength);
		} else if (finalRecord.length() < recordLength) {
			StringBuilder padded = new StringBuilder(finalRecord);
			while (padded.length() < recordLength) {
				padded.append(' ');
			}
			finalRecord = padded.toString();
		}
		
		// Convert back to bytes
		return !cobolFileTmp.write(finalRecord.getBytes(dcb.getCharset()));
	}

	/**
	 * Processes a MOVEBLOCK operation by moving a block of records to the target row.
	 * 
	 * This method reads all records in the specified block range and stores them in the
	 * originalRecordList. The block records are not written at their original position;
	 * they are written at the target row location.
	 * 
	 * @param applyAction Action containing the block parameters
	 * @param record Current record at the start of the block
	 * @param originalRecordList List to store records for later use at target row
	 * @param cobolFileTmp Handler for the temporary file
	 * @param cobolFile Handler for the source file
	 * @param rowNumber Current row number being processed
	 * @return true if there was an error during processing, false otherwise
	 * @throws IOException If there's an error reading records
	 */
	private boolean processMoveBlock(ApplyFileActionDTO applyAction, byte[] record, 
			List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
		
		// Add the first record to the list
		originalRecordList.add(record);
		
		// Read and add all other records in the block
		int currentRow = rowNumber;
		byte[] blockRecord = record;
		
		for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
			// Process target row if it's within this block's range
			if (currentRow == applyAction.getTargetRowNumber()) {
				boolean writeError = processTargetRowAction(applyAction, blockRecord, originalRecordList, cobolFileTmp);
				if (writeError) {
					return true;
				}
			}
			currentRow++;
			
			blockRecord = cobolFile.read();
			if (blockRecord == null) {
				break;
			}
			// Moved rows are only collected here and are never written at their source position.
			originalRecordList.add(blockRecord);
		}
		
		return false;  // Successfully processed
	}
	
	/**
	 * Processes a COPYBLOCK operation by copying a block of records.
	 * 
	 * This method writes the first record of the block to the temporary file, then
	 * reads all other records in the block and:
	 * 1. Writes them to the temporary file
	 * 2. Stores them in originalRecordList for potential use at the target row
	 * 
	 * @param applyAction Action containing the block parameters
	 * @param record Current record at the start of the block
	 * @param originalRecordList List to store records for later use at target row
	 * @param cobolFileTmp Handler for the temporary file
	 * @param cobolFile Handler for the source file
	 * @param rowNumber Current row number being processed
	 * @return true if there was an error during processing, false otherwise
	 * @throws IOException If there's an error reading or writing records
	 */
	private boolean processCopyBlock(ApplyFileActionDTO applyAction, byte[] record, 
			List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
		
		// Add the first record to the list
		originalRecordList.add(record);
		
		// For COPYBLOCK: write the first record to the temp file
		if (!cobolFileTmp.write(record)) {
			return true;  // Error writing
		}
		
		// Read, add to the list, and write all other records in the block
		int currentRow = rowNumber;
		byte[] blockRecord = record;
		
		for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
			// Process target row if it's within this block's range
			if (currentRow == applyAction.getTargetRowNumber()) {
				boolean writeError = processTargetRowAction(applyAction, blockRecord, originalRecordList, cobolFileTmp);
				if (writeError) {
					return true;
				}
			}
			currentRow++;
			
			blockRecord = cobolFile.read();
			if (blockRecord == null) {
				break;
			}
			originalRecordList.add(blockRecord);
			
			// Each block row is written in place and also kept, so the copy at the target is in
			// addition to the original.
			if (!cobolFileTmp.write(blockRecord)) {
				return true;  // Error writing
			}
		}
		
		return false;  // Successfully processed
	}
	
	/**
	 * Processes actions at the target row (where records will be moved/copied to).
	 * 
	 * This method handles writing records to the temporary file at the target row position.
	 * It considers the isBefore flag to determine whether records should be inserted
	 * before or after the current record at the target position.
	 * 
	 * The method is used for MOVE, COPY, MOVEBLOCK, and COPYBLOCK operations.
	 * 
	 * @param applyAction Action containing the target row and insertion position
	 * @param record Current record at the target position
	 * @param originalRecordList List containing records to be written
	 * @param cobolFileTmp Handler for the temporary file
	 * @return true if there was an error, false otherwise
	 */
	private boolean processTargetRowAction(ApplyFileActionDTO applyAction, byte[] record, 
			List<byte[]> originalRecordList, COBOLFile cobolFileTmp) {
		
		// If there are no records to write, just return success
		if (originalRecordList.isEmpty()) {
			return false;
		}
		
		boolean writeError = false;
		boolean isBefore = applyAction.getIsBefore() != null ? applyAction.getIsBefore() : false;
		
		// Write the current record before the moved records (if isBefore is false and record exists)
		if (!isBefore && record != null) {
			if (!cobolFileTmp.write(record)) {
				return true;  // Error writing
			}
		}
		
		// Write the moved/copied records
		for (byte[] originalRecord : originalRecordList) {
			if (originalRecord != null && !cobolFileTmp.write(originalRecord)) {
				return true;  // Error writing
			}
		}
		
		// If isBefore is true and record exists, write the current record after the moved records
		if (isBefore && record != null && !cobolFileTmp.write(record)) {
			return true;  // Error writing
		}
		
		return writeError;
	}
	
	/**
	 * Checks if an action type is a block operation.
	 * 
	 * Block operations include MOVEBLOCK, COPYBLOCK, DELETEBLOCK, and CUTBLOCK,
	 * which operate on a range of rows rather than a single row.
	 * 
	 * @param applyAction Action to check
	 * @return true if the action is a block operation, false otherwise
	 */
	private boolean isBlockAction(ApplyFileActionDTO applyAction) {
		String action = applyAction.getAction();
		return "MOVEBLOCK".equals(action) || "COPYBLOCK".equals(action) || "DELETEBLOCK".equals(action) || "CUTBLOCK".equals(action);
	}

	/**
	 * Gets the record string.
	 *
	 * @param record the record
	 * @return the record string
	 */
	private String getRecordString(byte[] record) {
		String recordString = "";
		String[] hexArray = new String[record.length];
        for (int i = 0; i < record.length; i++) {
			// Non-negative bytes are padded to two digits, so 0x0A becomes "0a". Each byte becomes
			// the char with the same code, 0 to 255, with no charset decoding and no '.'
			// substitution.
			if (record[i] >= 0) {
				hexArray[i] = Integer.toHexString(record[i]);
				if (hexArray[i].length() == 1) {
					hexArray[i] = "0" + hexArray[i];
				}
			} else {
				// For a negative byte the two nibbles are converted separately, giving the same
				// two hex digits as (b & 0xFF). For example, byte -1 becomes "f" + "f", which
				// parses back to char 255.
				hexArray[i] = Integer.toHexString(record[i] >> 4 & 0xF) + Integer.toHexString(record[i] & 0xF);
			}
	        recordString += (char) Integer.parseInt(hexArray[i], 16);
	    }
		return recordString;
	}

	/**
	 * Gets the tmp DCB.
	 *
	 * @param cobolFile the cobol file
	 * @param path the path
	 * @return the tmp DCB
	 */
	private DCB getTmpDCB(COBOLFile cobolFile, Path path) {
		DCB oldDCB = cobolFile.getDCB();
		// The temporary DCB is named after the ".cpy" file and copies only the record layout and
		// charset; key settings are not carried over.
		DCB newDCB = DCBFactory.getInstance(path.getFileName().toString(), path.toString(), true);
		newDCB.setLrecl(oldDCB.getLrecl());
		newDCB.setOrientation(oldDCB.getOrientation());
		newDCB.setRecordFormat(oldDCB.getRecordFormat());
		newDCB.setDatasetNamePath(path.toString());
		newDCB.setCharset(oldDCB.getCharset());
		newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
		newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
		return newDCB;
	}

	/**
	 * Gets the data lib.
	 *
	 * @return the data lib
	 */
	private String getDataLib() {
		String dataLib = null;
		// Only the first configured data library is used; an empty list or a null first entry
		// throws.
		String[] dataLibs = Utils.DataLib(true);
		if (dataLibs.length > 0) dataLib = dataLibs[0];
		if (dataLib == null) {
			throw new IllegalArgumentException("Data library is not set in properties.");
		}
		return dataLib;
	}

	/**
	 * Gets the COBOL file.
	 *
	 * @param path the path
	 * @return the COBOL file
	 */
	private COBOLFile getCOBOLFile(String path) {
		DCB dcb = DCBFactory.getInstance();
		dcb.setDatasetNamePath(path.toString());
		dcb.loadDCB(false);		
		return new COBOLFile(dcb);
	}

    /**
     * Gets the DSN from a file path.
     * Returns the file name, prefixed with the parent directory name when the file
     * is not in the data library root and the DCB mode is DB.
     *
     * @param path the file path
     * @param dataLib the base data library path
     * @return the DSN string
     */
    private String getDsnFromPath(Path path, String dataLib) {
        Path parentPath = path.getParent();
        String dsn = path.getFileName().toString();
        
        // Example in DB mode with data library "/data": "/data/PROJ/FILE1" gives "PROJ.FILE1" and
        // "/data/FILE1" gives "FILE1". Only the immediate parent is used, so "/data/A/B/F" gives
        // "B.F". The root test is a case-insensitive string comparison.
        if (parentPath != null && !dataLib.equalsIgnoreCase(parentPath.toString()) && DCBFactory.isModeDcbDB()) {
            // Add prefix if not in root and mode DB.
            String baseName = parentPath.getFileName().toString();
            if (baseName != null) {
                dsn = baseName + "." + dsn;
            }
        }
        return dsn;
    }
}
