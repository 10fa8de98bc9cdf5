package com.welbenex.api.services;

import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;

import java.io.File;
import java.io.IOException;

public interface FileService {

	GetFilesResponseDTO getFiles(String path) throws IOException;

	void copy(String from, String to) throws IOException;

	void delete(String filename) throws IOException;

	DownloadFileResponseDTO download(DownloadFileRequestDTO request) throws IOException;

	DownloadFileResponseDTO download(String path) throws IOException;

	File downloadFile(String path);

	Long getNumberOfRecords(DownloadFileRequestDTO request) throws IOException;

	void save(SaveFileDTO file) throws IOException;

	void saveFileRecords(SaveFileRecordsDTO saveFileRecordsDTO) throws IOException;

	void saveFileRecordsWithPagination(SaveFileRecordsDTO saveFileRecordsDTO) throws IOException;
}
