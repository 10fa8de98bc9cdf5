package com.welbenex.api.services;

import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;

import java.io.IOException;

/**
 * Service exposing operations to view the list of files under HLC environment.
 * <ul>
 * <li>getFiles</li>
 * </ul>
 * 
 */
public interface FileService {

	/**
	 * Get files Information based on the search Input provided.
	 * 
	 * @param fileName
	 *            - Search Input
	 * @return GetFilesResponseDTO
	 * @throws IOException
	 */
	GetFilesResponseDTO getFiles(String fileName) throws IOException;

	/**
	 * Copy File
	 * 
	 * @param sourceFileName
	 * @param targetFileName
	 * @throws IOException
	 */
	void copy(String sourceFileName, String targetFileName) throws IOException;

	/**
	 * Delete File
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	void delete(String fileName) throws IOException;

	/**
	 * Given a list of filenames, create a file for each dataset involved and
	 * return it to the user. For single file, window.location.href is used and
	 * for multiple files a zip/archive is used. Should serve for any dataset
	 * with records of any length by performing the download on chunks.
	 * 
	 * @param data,
	 *            the DownloadFileRequestDTO object with all the necessary
	 *            information about the download
	 * @throws IOException,
	 *             in case of HLC filesystem encountered an issue
	 */
	DownloadFileResponseDTO download(DownloadFileRequestDTO data) throws IOException;

	/**
	 * Download a single file
	 * @param dataset
	 * @return
	 * @throws IOException
	 */
	DownloadFileResponseDTO download(String dataset) throws IOException;
	
	/**
	 * Get the number of records that the dataset contains
	 * @param data
	 * @return
	 * @throws IOException
	 */
	Integer getNumberOfRecords(DownloadFileRequestDTO data) throws IOException;
	/**
	 * Save a file with the content passed by the user
	 * @param file, the SaveFileDTO object with all the necessary information 
	 * 				about the file to be saved
	 * @throws IOException
	 */
	void save(SaveFileDTO file) throws IOException;

	/**
	 * Given a json request, save all the records passed
	 * into the corresponding dataset. It REQUIRES records to be no longer 
	 * than the configured EBP RecordLength
	 * @param data, the SaveFileRecordsDTO object with the dataset name
	 * 				and all the records to be saved
	 * @throws IOException
	 */
	void saveFileRecords(SaveFileRecordsDTO data) throws IOException;

	/**
	 * Given a json request, save all the records passed
	 * into the corresponding dataset. It supports records to be longer
	 * than the configured EBP RecordLength by using pagination to split
	 * the records and handling the saves
	 * @param data, the SaveFileRecordsDTO object with the dataset name
	 * 				and all the records to be saved
	 * @throws IOException
	 */
	void saveFileRecordsWithPagination(SaveFileRecordsDTO data) throws IOException;

}
