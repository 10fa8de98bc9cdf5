/*
 * Declares one lookup that returns GDG data records for a DCB name and may throw any exception.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.GDGDataDTO;

import java.util.List;

public interface GDGService {

    List<GDGDataDTO> getGDGdcbData(String dcbName) throws Exception;

}
