/*
 * Declares the file operations a service must provide: listing a path, copying, deleting,
 * downloading, counting records, saving files and records, restoring and deleting backups,
 * cleaning up old clipboards and backups, and applying file actions. Every method declares
 * IOException.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.files.ApplyFileActionDTO;
import com.welbenex.api.dto.files.ApplyFileActionResponseDTO;
import com.welbenex.api.dto.files.DeleteBackupFilesDTO;
import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.RestoreBackupFileDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;

import java.io.File;
import java.io.IOException;

public interface FileService {

	GetFilesResponseDTO getFiles(String path) throws IOException;

	void copy(String from, String to) throws IOException;

	void delete(String filename) throws IOException;

	DownloadFileResponseDTO download(DownloadFileRequestDTO request) throws IOException;

	/**
	 * Returns a plain java.io.File for a path, while download takes a request DTO and returns a
	 * response DTO.
	 */
	File downloadFile(String path) throws IOException;

	Long getNumberOfRecords(DownloadFileRequestDTO request) throws IOException;

	void save(SaveFileDTO file) throws IOException;

	/**
	 * Both saveFileRecords and applyAction return an ApplyFileActionResponseDTO.
	 */
	ApplyFileActionResponseDTO saveFileRecords(SaveFileRecordsDTO saveFileRecordsDTO) throws IOException;

	/**
	 * Both cleanup methods take a long age limit named in milliseconds.
	 */
	void cleanupOldClipboards(long maxAgeMillis) throws IOException;

	void cleanupOldBackupFiles(long maxAgeMillis) throws IOException;

	void restoreBackupFile(RestoreBackupFileDTO restoreBackup) throws IOException;

	void deleteBackupFiles(DeleteBackupFilesDTO deleteBackupFiles) throws IOException;

	ApplyFileActionResponseDTO applyAction(ApplyFileActionDTO applyAction) throws IOException;
}
