/*
 * Gives callers list, copy, delete, view, count and save operations on files kept under one data
 * library directory. Each public method first calls getDataLib, then resolveInDataLib, which
 * rejects any path that falls outside that directory. The method then calls getDsnFromPath for the
 * dataset name used to find the file's DCB. Files with a DCB are read one record at a time through
 * a COBOLFile, and files without one are treated as plain text. Record saves write a temporary
 * ".cpy" file whose layout comes from the original, then move it over the original.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.FileDTO;
import com.welbenex.api.dto.files.FileRecordDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;
import com.welbenex.api.services.FileService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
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
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileServiceImpl implements FileService {

    /**
     * Divisor that turns a byte count into whole mebibytes for the large-file check: 1024 * 1024 =
     * 1048576, kept as a long so the division stays in long arithmetic.
     */
    private static final long MEGABYTE = 1024L * 1024L;

    /**
     * Lists one directory level, since Files.list is not recursive. That level is the data library
     * root when path is null, or else the subdirectory resolved inside it, which throws
     * IllegalArgumentException if it falls outside the library.
     */
    @Override
    public GetFilesResponseDTO getFiles(String path) throws IOException 
    {
        GetFilesResponseDTO getFilesDTO = new GetFilesResponseDTO();
        List<FileDTO> files = new ArrayList<>();

        String dataLib = getDataLib();
        if(dataLib == null)
            return getFilesDTO;

        Path dataLibPath = Paths.get(dataLib);
        Path listPath = dataLibPath;
        if(path != null)     // this is a subdirectory 
            listPath = resolveInDataLib(dataLib, path);
                
        try (Stream<Path> stream = Files.list(listPath)) {
            stream.forEach(file -> {

                FileDTO fileDTO = new FileDTO();
                fileDTO.setName(file.getFileName().toString());
                fileDTO.setIsDirectory(Files.isDirectory(file));
                // The id is the Path's hashCode, so it stays the same for the same path but is not
                // guaranteed unique across entries.
                fileDTO.setId(file.hashCode());

                try {
                    // If reading the attributes fails, the exception is swallowed and the entry is
                    // still added, with size, large-file flag and dates left unset.
                    BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);

                    // File size and text
                    fileDTO.setFileSize(FileUtils.byteCountToDisplaySize(attr.size()));
                    // Integer division truncates to whole megabytes, so a file of 5.9 MB gives 5
                    // and is not large when the configured threshold is 6. The comparison is >=,
                    // so a size exactly at the threshold counts as large.
                    if ((attr.size() / MEGABYTE) >= EBPConfig.getLargeFileSize())
                        fileDTO.setIsLargeFile(true);
                    else
                        fileDTO.setIsLargeFile(false);

                    // Created date
                    fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));

                    // Modified date
                    fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));

                } catch (IOException ex) {
                }

                // The URI gives an absolute path, which relativize against the data library turns
                // into, e.g., "PROJ/FILE1" for a file inside subdirectory PROJ.
                Path filePath = Path.of(file.toUri());

                // file path including the subdirectory if this is a subdirectory request
                fileDTO.setPath(dataLibPath.relativize(filePath).toString());

                files.add(fileDTO);

            });

            // Boolean ordering puts false before true, so reversing it lists directories first.
            // Ties are ordered by name with case-sensitive String comparison, so "B" comes before
            // "a".
            Collections.sort(files, Comparator.comparing(FileDTO::getIsDirectory).reversed().thenComparing(Comparator.comparing(FileDTO::getName)));
            getFilesDTO.setFiles(files);

            // Echoes the requested subdirectory so the caller knows which folder the entries
            // belong to. At the root it is left unset.
            if(path != null)    // the current folder being listed
                getFilesDTO.setRelativePath(path.toString());

        }
        return getFilesDTO;
    }

    /**
     * Copies a file inside the data library and builds a DCB for the destination from the source's
     * DCB. Both paths must resolve inside the library, and a missing source throws
     * IllegalArgumentException.
     */
    @Override
    public void copy(String oldPath, String newPath) throws IOException{

        String dataLib = getDataLib();
        Path from = resolveInDataLib(dataLib, oldPath);
        if(from.toFile().exists()){

               Path to = resolveInDataLib(dataLib, newPath);

               // Need to create any folders within the data lib if any
               Path folderPath = to.getParent();
               // createDirectories does nothing for folders that already exist, so a nested
               // destination like "A/B/FILE" works on its first copy as well as later ones.
               Files.createDirectories(folderPath);

               // if file exists, then delete it for replacing
               if(Files.exists(to))
                   Files.delete(to);

               // The destination is removed and recreated empty before copying, and
               // REPLACE_EXISTING lets the copy write over that empty file.
               Files.createFile(to);

               // copy and replace the new file
               Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);

               // time the newly created file was modified
               FileTime now = FileTime.fromMillis(System.currentTimeMillis());
               // The copy's modified time is set explicitly to the current time instead of
               // carrying over the source's time.
               Files.setLastModifiedTime(to, now);

               // Copy over the properties from the old to the new file
               COBOLFile oldFile = getCOBOLFile(from.toString());
               DCB oldDCB = oldFile.getDCB();

               String dsn = getDsnFromPath(to, dataLib);
               DCB newDCB = DCBFactory.getInstance(dsn, to.toString(), true);

               try {
                   // If the source protocol is rejected, the InvalidDCBException is caught and the
                   // destination keeps the protocol its new DCB started with.
                   newDCB.addProtocol(oldDCB.getProtocol());
               } catch (DCB.InvalidDCBException ex) {
                    // keep the new DCB's default protocol
               }
               newDCB.setDatasetNamePath(to.toString());
               // Record length, orientation, format, charset, primary and alternate key layout,
               // and record size limits are copied so the destination is described by the same
               // layout as the source.
               newDCB.setLrecl(oldDCB.getLrecl());
               newDCB.setOrientation(oldDCB.getOrientation());
               newDCB.setRecordFormat(((oldDCB.getRecordFormat())));
               newDCB.setCharset(oldDCB.getCharset());
               // keys
               newDCB.setKeyOffset(oldDCB.getKeyOffset());
               newDCB.setKeyLength(oldDCB.getKeyLength());
               newDCB.setAltKeyOffsets(oldDCB.getAltKeyOffsets());
               newDCB.setAltKeyLengths(oldDCB.getAltKeyLengths());
               newDCB.setAltKeyDuplicates(oldDCB.getAltKeyDuplicates());
               newDCB.setAltKeyGroups(oldDCB.getAltKeyGroups());

               newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
               newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
               // setPath receives the caller's relative destination path, while setDatasetNamePath
               // above holds the absolute one.
               newDCB.setPath(newPath.toString());
               // The DCB is saved before unlockDCB is called. The return then skips the not-found
               // exception below.
               newDCB.saveDCB();
               newDCB.unlockDCB();
               return;
            }
         throw new IllegalArgumentException("The file to copy was not found.");
    }

    /**
     * Removes the file first and then its DCB, found by dataset name. Files.delete throws
     * DirectoryNotEmptyException for a non-empty directory; in that case no DCB is deleted and
     * nothing is logged.
     */
    @Override
    public void delete(String filePath) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, filePath);

        if(path.toFile().exists()){
            Files.delete(path);

            // delete the DCB for this file
            String dsn = getDsnFromPath(path, dataLib);
            DCB dcb = DCBFactory.getInstance(dsn, filePath, true);
            dcb.deleteDCB();
            // Logs under message id HCI001I with the caller's relative path.
            EBP.log(true, "HCI001I", new Object[]{"File " + filePath + " deleted."});
        } else {
            throw new IllegalArgumentException("The file to delete was not found.");
        }

    }

    /**
     * Returns decoded records for files that have a DCB, or plain text for files that do not. For
     * records, start and size page through only the records that pass the optional search, and row
     * numbers count only those records.
     */
    @Override
    public DownloadFileResponseDTO download(DownloadFileRequestDTO request) throws IOException {
        String filePath = request.getFilePath();
        Integer start = request.getStart();
        Integer size = request.getSize();

        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, filePath);
        if(path == null || !path.toFile().exists())
            throw new IllegalArgumentException("File not found.");

        DownloadFileResponseDTO response = new DownloadFileResponseDTO();
        response.setName(path.toFile().getName());

        String dsn = getDsnFromPath(path, dataLib);
        // DCB.exists picks the branch. With a DCB the file is read record by record through
        // COBOLFile; without one the whole file is decoded as text in the default job charset.
        if(DCB.exists(dsn, path.toString())){
            DCB dcb = DCBFactory.getInstance();
            dcb.setDatasetNamePath(path.toString());
            dcb.loadDCB(false);

            List<FileRecordDTO> records = new ArrayList<>();

            COBOLFile cobolFile = getCOBOLFile(path.toString());
            cobolFile.open(COBOLFile.Mode.READ);
            // rowNumber counts matching records seen so far, including those skipped before start.
            // It therefore serves both as the skip counter and as the 1-based row number returned.
            Integer rowNumber = 0;
            byte[] record = cobolFile.read();

            while(record != null){

                // only read the records we want depending on what info we pass in
                if(size != null && ((size + (start != null ? start : 0)) == rowNumber))
                    break;

                String recordString = "";
                String recordHighBytes = "";
                String recordLowBytes = "";
                String[] hexArray = new String[record.length];

                for (int i = 0; i < record.length; i++) {
                    // Non-negative bytes are converted directly and padded with a leading zero,
                    // e.g. byte 10 gives "a", then "0a".
                    if (record[i] >= 0) {
                        hexArray[i] =  Integer.toHexString(record[i]);
                        if (hexArray[i].length() == 1)
                          hexArray[i] = "0" + hexArray[i];
                    } else {
                        // Negative bytes are split into nibbles because toHexString of a negative
                        // int would give eight digits. For byte -61 (0xC3), the arithmetic shift
                        // gives -4, which masked becomes 0xC, and the low nibble is 3, giving
                        // "c3".
                        hexArray[i] = Integer.toHexString((record[i]>>4)&0xF) +
                                Integer.toHexString(record[i]&0xF);
                    }

                    // non-printable characters are displayed as .
                    if((hexArray[i].compareTo("20") >= 0 && hexArray[i].compareTo("7f") != 0 && hexArray[i].compareTo("a0") != 0 && hexArray[i].compareTo("ad") != 0) && (hexArray[i].compareTo("ff") <= 0))
                        recordString = recordString + (char) Integer.parseInt(hexArray[i], 16);    
                    else
                        recordString = recordString + ".";
                    
                    // The two hex digits go into parallel strings, one column per byte, so record
                    // "AB" gives high digits "44" and low digits "12".
                    recordHighBytes = recordHighBytes + hexArray[i].charAt(0);
                    recordLowBytes = recordLowBytes + hexArray[i].charAt(1);

                }

                boolean matched = false;
                // check and see if we have to do any search
                if(request.getSearchFile() != null){
                    String search = request.getSearchFile().getSearch(); 
                    Integer searchStartIndex = request.getSearchFile().getStartIndex();
                    Integer searchEndIndex = request.getSearchFile().getEndIndex();
                    if((searchStartIndex != null) && (searchEndIndex != null)) {
                        // wildcardMatch must match the whole substring, with ? for one character
                        // and * for any run, case-sensitively. The end index is exclusive, and an
                        // index past the decoded record's length throws
                        // StringIndexOutOfBoundsException.
                        matched = FilenameUtils.wildcardMatch(recordString.substring(searchStartIndex, searchEndIndex), search);
                        
                    } else if (searchStartIndex != null)
                        matched = FilenameUtils.wildcardMatch(recordString.substring(searchStartIndex), search);
                    else     
                        matched = FilenameUtils.wildcardMatch(recordString, search);
                        
                }

                // With no search every record passes. Otherwise only matching records count toward
                // start, size and row numbers.
                if(request.getSearchFile() == null || matched){

                    // now check the start where they want to begin reading from
                    // read to rowNumber index
                    if(start != null && rowNumber < start) {
                        // A skipped record still advances rowNumber, so the start offset is
                        // measured in matching records. continue bypasses the read at the bottom
                        // of the loop, so the next record is read here instead.
                        record = cobolFile.read();
                        rowNumber++;

                        continue;
                    }

                    rowNumber++;
                    
                    FileRecordDTO fileRecord = new FileRecordDTO(); 
                    fileRecord.setRowNumber(rowNumber);
                    fileRecord.setRecord(recordString);

                    // format subrows here
                    List<FileRecordDTO> subRows = new ArrayList<>();
                    FileRecordDTO subRowHigh = new FileRecordDTO();
                    FileRecordDTO subRowLow = new FileRecordDTO();
                    // The hex rows are upper-cased only for display; the comparisons above need
                    // lowercase digits.
                    subRowHigh.setRecord(recordHighBytes.toUpperCase());
                    subRowLow.setRecord(recordLowBytes.toUpperCase());
                    subRows.add(subRowHigh);
                    subRows.add(subRowLow);

                    fileRecord.setSubRows(subRows);
                
                    records.add(fileRecord);

                }
                record = cobolFile.read();

            }

            response.setRecords(records);
            // The maximum record length comes from the loaded DCB, not from the records actually
            // read.
            response.setMaxRecordLength(dcb.getRecordMaximum());
            cobolFile.close();

        } else {
            String fileContent = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
            response.setContent(fileContent);
        }

        return response;
    }

    /**
     * Returns the File for a path inside the data library, or null when the path falls outside it
     * or does not exist. It returns null rather than throwing as the other methods do.
     */
    @Override
    public File downloadFile(String filePath) 
    {
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, filePath);
        if(path == null || !isInDataLib(path, dataLib) || !path.toFile().exists())
            return null;

        return path.toFile();

    }

    /**
     * Reads every record with no paging or search, numbering them from 1. It also always fills
     * content with the whole file decoded in the default job charset.
     */
    @Override
    public DownloadFileResponseDTO download(String filePath) throws IOException {

        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, filePath);
        if(path == null || !path.toFile().exists())
            throw new IllegalArgumentException("File not found.");

        DownloadFileResponseDTO response = new DownloadFileResponseDTO();
        response.setName(path.toFile().getName());

        String dsn = getDsnFromPath(path, dataLib);
        if(DCB.exists(dsn, path.toString())){
            DCB dcb = DCBFactory.getInstance();
            dcb.setDatasetNamePath(path.toString());
            dcb.loadDCB(false);

            List<FileRecordDTO> records = new ArrayList<>();

            COBOLFile cobolFile = getCOBOLFile(path.toString());
            cobolFile.open(COBOLFile.Mode.READ);
            Integer rowNumber = 0;
            byte[] record = cobolFile.read();

            while(record != null){
                // rowNumber is incremented before it is assigned, so the first record is row 1.
                rowNumber++;
                FileRecordDTO fileRecord = new FileRecordDTO(); 
                fileRecord.setRowNumber(rowNumber);
                String recordString = "";
                String recordHighBytes = "";
                String recordLowBytes = "";
                String[] hexArray = new String[record.length];

                // Uses the same byte-to-hex and printable-character mapping as the paged download.
                for (int i = 0; i < record.length; i++) {
                    if (record[i] >= 0) {
                        hexArray[i] =  Integer.toHexString(record[i]);
                        if (hexArray[i].length() == 1)
                          hexArray[i] = "0" + hexArray[i];
                    } else {
                        hexArray[i] = Integer.toHexString((record[i]>>4)&0xF) +
                                Integer.toHexString(record[i]&0xF);
                    }

                    // non-printable characters are displayed as .
                    if((hexArray[i].compareTo("20") >= 0 && hexArray[i].compareTo("7f") != 0 && hexArray[i].compareTo("a0") != 0 && hexArray[i].compareTo("ad") != 0) && (hexArray[i].compareTo("ff") <= 0))
                        recordString = recordString + (char) Integer.parseInt(hexArray[i], 16);    
                    else
                        recordString = recordString + ".";
                    
                    recordHighBytes = recordHighBytes + hexArray[i].charAt(0);
                    recordLowBytes = recordLowBytes + hexArray[i].charAt(1);

                }

                fileRecord.setRecord(recordString);

                // format subrows here
                List<FileRecordDTO> subRows = new ArrayList<>();
                FileRecordDTO subRowHigh = new FileRecordDTO();
                FileRecordDTO subRowLow = new FileRecordDTO();
                subRowHigh.setRecord(recordHighBytes.toUpperCase());
                subRowLow.setRecord(recordLowBytes.toUpperCase());
                subRows.add(subRowHigh);
                subRows.add(subRowLow);

                fileRecord.setSubRows(subRows);

                records.add(fileRecord);
                record = cobolFile.read();
            }

            response.setRecords(records);
            response.setMaxRecordLength(dcb.getRecordMaximum());
            cobolFile.close();
        }

        // Runs whether or not a DCB exists, so a record file's response carries both the records
        // and the raw text.
        String fileContent = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
        response.setContent(fileContent);
        
        return response;
    }    
    
    /**
     * Counts the records that pass the optional search, using the same substring and wildcard
     * rules as the paged download. Returns 0 when the file has no DCB, and throws
     * IllegalArgumentException when the file does not exist.
     */
    @Override
    public Long getNumberOfRecords(DownloadFileRequestDTO request) throws IOException {

        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, request.getFilePath());
        if(path == null || !path.toFile().exists())
            throw new IllegalArgumentException("File not found.");

        DownloadFileResponseDTO response = new DownloadFileResponseDTO();
        response.setName(path.toFile().getName());

        String dsn = getDsnFromPath(path, dataLib);
        if(DCB.exists(dsn, path.toString())){
            DCB dcb = DCBFactory.getInstance();
            dcb.setDatasetNamePath(path.toString());
            dcb.loadDCB(false);

            COBOLFile cobolFile = getCOBOLFile(path.toString());
            cobolFile.open(COBOLFile.Mode.READ);
            Long rowNumber = Long.valueOf(0);
            byte[] record = cobolFile.read();

            while(record != null){

                // getRecordString maps each byte to the character of its unsigned value without
                // '.' substitution, and the pattern is tested against that string.
                String recordString = getRecordString(record);

                boolean matched = false;
                // check and see if we have to do any search
                if(request.getSearchFile() != null){
                    String search = request.getSearchFile().getSearch(); 
                    Integer searchStartIndex = request.getSearchFile().getStartIndex();
                    Integer searchEndIndex = request.getSearchFile().getEndIndex();
                    if((searchStartIndex != null) && (searchEndIndex != null)) 
                        matched = FilenameUtils.wildcardMatch(recordString.substring(searchStartIndex, searchEndIndex), search);
                    else if (searchStartIndex != null)
                        matched = FilenameUtils.wildcardMatch(recordString.substring(searchStartIndex), search);
                    else     
                        matched = FilenameUtils.wildcardMatch(recordString, search);
                }

                // Only passing records are counted, so with no search the result is the total
                // number of records.
                if(request.getSearchFile() == null || matched){
                    rowNumber++;
                }
                record = cobolFile.read();
            }
            cobolFile.close();

            return rowNumber;
        }

        return Long.valueOf(0);
    }        

    /**
     * Overwrites an existing file with the given text. If the file does not exist, nothing is
     * created and the call returns silently. Files.writeString encodes with UTF-8 when no charset
     * is given, and TRUNCATE_EXISTING discards the old contents first.
     */
    @Override
    public void save(SaveFileDTO saveFile) throws IOException {

        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFile.getFilePath());
        
        File file = path.toFile();
        if(file.exists()){
            // save it
            Files.writeString(path, saveFile.getFileContent(), StandardOpenOption.TRUNCATE_EXISTING);
        }

    }

    /**
     * Rewrites a record file from the full list supplied. Records not marked deleted are written
     * in list order to a temporary "<path>.cpy" file that has the original's layout, and that file
     * then replaces the original.
     */
    @Override
    public void saveFileRecords(SaveFileRecordsDTO saveFileRecords) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFileRecords.getFilePath());

        // The temporary file sits beside the original, e.g. "/data/FILE1.cpy". A leftover from an
        // earlier run is deleted before a new empty one is created.
        Path tmpPath = Paths.get(path + ".cpy");
        if(Files.exists(tmpPath))
            Files.delete(tmpPath);

        Files.createFile(tmpPath);
        if(path == null || !path.toFile().exists() || !tmpPath.toFile().exists())
            return;

        String dsn = getDsnFromPath(path, dataLib);
        if(DCB.exists(dsn, path.toString())){

            COBOLFile cobolFile = getCOBOLFile(path.toString());
            COBOLFile cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
            cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
            Boolean writeError = false;
            for (FileRecordDTO recordDTO: saveFileRecords.getRecords()) {
                
                if(recordDTO.getDeleted()){
                    continue;
                }
                
                // getBytes uses the platform default charset, and the first failed write stops the
                // loop.
                if (!cobolFileTmp.write(recordDTO.getRecord().getBytes())) {  // write record to tmp file
                    writeError = true;
                    break;
                }
            }
            // The temporary file is closed before the error check, so it is closed on both paths.
            cobolFileTmp.close();

            if(writeError){  // delete the tmp file and throw an exception
                // On failure the temporary DCB and file are removed, the original file is left as
                // it was, and an IOException is thrown.
                cobolFileTmp.getDCB().deleteDCB();
                tmpPath.toFile().delete();
                throw new IOException("Could not write to the file.");
            }

            // if no errors then replace the original file with the tmp file.
            cobolFileTmp.getDCB().deleteDCB(); // delete the tmp file's dcb
            // Only the temporary DCB is deleted. The original's DCB stays in place, and the moved
            // file takes over the original path.
            Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Merges one page of edited records into the file. Source records before the page are copied
     * unchanged, the page's records overwrite, drop or insert rows, and the rest of the source is
     * copied after them. All of this goes into a temporary file that then replaces the original.
     */
    @Override
    public void saveFileRecordsWithPagination(SaveFileRecordsDTO saveFileRecords) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFileRecords.getFilePath());

        Path tmpPath = Paths.get(path + ".cpy");
        if(Files.exists(tmpPath))
            Files.delete(tmpPath);

        Files.createFile(tmpPath);
        if(path == null || !path.toFile().exists() || !tmpPath.toFile().exists())
            return;

        String dsn = getDsnFromPath(path, dataLib);
        if(DCB.exists(dsn, path.toString())){

            COBOLFile cobolFile = getCOBOLFile(path.toString());
            cobolFile.open(COBOLFile.Mode.READ);

            COBOLFile cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
            cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
            Boolean writeError = false;
            Integer rowNumber = 0;
            byte[] record = cobolFile.read();

            // subtract 1 as the rowNumber starts at 1, but remove write starts at 0
            Integer startingIndex = saveFileRecords.getRecords().stream().map(FileRecordDTO::getRowNumber).filter(n -> n != null).findFirst().orElse(1) - 1;
            // write the beginning records
            while(record != null && startingIndex > rowNumber){
                if (!cobolFileTmp.write(record)) {  // write record to tmp file
                    writeError = true;
                    break;
                }
                rowNumber++;
                record = cobolFile.read();
            }

            // Page records must follow source order: a record whose row number minus one differs
            // from rowNumber matches neither branch and is ignored. For page rows 3, 4 (deleted)
            // and 5 followed by a new record, row 3 is overwritten, source row 4 is dropped, row 5
            // is overwritten, the new record is written next, and copying resumes at source row 6.
            for (FileRecordDTO recordDTO: saveFileRecords.getRecords()) {

                // A null row number marks an inserted record. It is written at the current
                // position without consuming a source record.
                if(recordDTO.getRowNumber() == null) { // new record, so just add it

                    if (!cobolFileTmp.write(recordDTO.getRecord().getBytes())) {
                        writeError = true;
                        break;
                    }
                    continue;
                }    

             
                // need to subtract 1 here, as rowNumber starts at 1 and remove write at 0.
                if((recordDTO.getRowNumber() - 1) == rowNumber && !recordDTO.getDeleted()){   // if the row number matches, then we overwrite it
                    if (!cobolFileTmp.write(recordDTO.getRecord().getBytes())) {
                        writeError = true;
                        break;
                    }
                    rowNumber++;
                    // get the next record to compare to
                    record = cobolFile.read();
                } else if((recordDTO.getRowNumber() - 1) == rowNumber && recordDTO.getDeleted()) { // if a row was deleted, then just continue without overwriting it.
                      rowNumber++;
                      // get the next record to compare to
                      record = cobolFile.read();
        
                }


            }

            // write the remaining records
            while(record != null){
                // Remaining source bytes are written unchanged, keeping their original order after
                // the page.
                if (!cobolFileTmp.write(record)) {  // write record to tmp file
                    writeError = true;
                    break;
                }
                rowNumber++;
                record = cobolFile.read();
            }

            // Both files are closed before the error check, so neither stays open whichever path
            // follows.
            cobolFile.close();
            cobolFileTmp.close();

            if(writeError){  // delete the tmp file and throw an exception
                cobolFileTmp.getDCB().deleteDCB();
                tmpPath.toFile().delete();
                throw new IOException("Could not write to the file.");
            }

            // if no errors then replace the original file with the tmp file.
            cobolFileTmp.getDCB().deleteDCB(); // delete the tmp file's dcb
            Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds a string with one char per byte, each char's code being the byte's unsigned value,
     * via the same two-digit hex step as the download methods. Bytes 0x41 and 0xC3 give "AÃ".
     */
    private String getRecordString(byte[] record){
        String recordString = "";
        String[] hexArray = new String[record.length];

        for (int i = 0; i < record.length; i++) {
            if (record[i] >= 0) {
                hexArray[i] =  Integer.toHexString(record[i]);
                if (hexArray[i].length() == 1)
                    hexArray[i] = "0" + hexArray[i];
            } else {
                hexArray[i] = Integer.toHexString((record[i]>>4)&0xF) +
                        Integer.toHexString(record[i]&0xF);
            }
            recordString = recordString + (char) Integer.parseInt(hexArray[i], 16);    
        }
        return recordString;
    }

    /**
     * Creates a DCB for the temporary file, keyed by its file name such as "FILE1.cpy". It copies
     * record length, orientation, format, charset and record size limits from the original, but
     * not key fields or protocol.
     */
    private DCB getTmpDCB(COBOLFile cobolFile, Path path){
        DCB oldDCB = cobolFile.getDCB();
        DCB newDCB = DCBFactory.getInstance(path.getFileName().toString(), path.toString(), true);
        newDCB.setLrecl(oldDCB.getLrecl());
        newDCB.setOrientation(oldDCB.getOrientation());
        newDCB.setRecordFormat(((oldDCB.getRecordFormat())));
        newDCB.setDatasetNamePath(path.toString());
        newDCB.setCharset(oldDCB.getCharset());
        newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
        newDCB.setRecordMaximum(oldDCB.getRecordMaximum());

        return newDCB;
    }

    /**
     * Joins a relative path onto the data library and throws IllegalArgumentException if the
     * result lands outside it. From "/data", "../other/FILE" normalizes to "/other/FILE" and is
     * rejected.
     */
    private Path resolveInDataLib(String dataLib, String relativePath){
        Path path = Paths.get(dataLib, relativePath);
        if(!isInDataLib(path, dataLib))
            throw new IllegalArgumentException("The file path is outside the data library.");
        return path;
    }

    private boolean isInDataLib(Path path, String dataLib){
        Path base = Paths.get(dataLib).toAbsolutePath().normalize();
        // normalize removes ".." segments before the check, and Path.startsWith compares whole
        // name elements, so "/data2/x" is not counted as inside "/data".
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Uses the first entry of Utils.DataLib(true) as the data library. It throws
     * IllegalArgumentException when that list is empty or its first entry is null, so it never
     * returns null.
     */
    private String getDataLib(){
        String dataLib = null;
        String[] dataLibs = Utils.DataLib(true);
        if(dataLibs.length > 0)
            dataLib = dataLibs[0];

        if(dataLib == null)
            throw new IllegalArgumentException("Data library is not set in properties.");

        return dataLib;
    }
    
    /**
     * Loads the DCB for an absolute file path and wraps it in a COBOLFile. The file is not opened
     * here, so callers must open and close it.
     */
    private COBOLFile getCOBOLFile(String path){

        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        dcb.loadDCB(false);

        COBOLFile cobolFile = new COBOLFile(dcb);
        return cobolFile;
    }

    // calculate the dsn from path if it exists
    private String getDsnFromPath(Path path, String dataLib)
    {
      // Adds the parent folder as a prefix only when DCBFactory.isModeDcbDB() is true and the
      // parent's path string differs from the data library string, ignoring case.
      // "/data/PROJ/FILE1" gives "PROJ.FILE1", otherwise the result is "FILE1". Only the immediate
      // parent is used, so "/data/A/B/FILE1" gives "B.FILE1".
      Path parentPath = path.getParent();

      String dsn = path.getFileName().toString();
        // if the parent path is not the datalib, we know there is a subdirectory so construct our dsn    
      if(parentPath != null && !dataLib.equalsIgnoreCase(parentPath.toString()) && DCBFactory.isModeDcbDB()){

          String baseName = parentPath.getFileName().toString();
          if(baseName != null)
              dsn = baseName + '.' + dsn;
      }

      return dsn;
    }
}
