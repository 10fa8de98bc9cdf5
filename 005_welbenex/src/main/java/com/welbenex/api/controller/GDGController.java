/*
 * Serves GET /api/gdg. It passes the filename query parameter to the GDG service and returns the
 * list as JSON, or a 500 whose body is the exception message.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.services.GDGService;

import java.util.List;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/gdg")
public class GDGController {
    @Inject
    GDGService gdgService;

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGDGList(@QueryParam("filename") String filename){
        try {
            List<GDGDataDTO> gdgDTOs = gdgService.getGDGdcbData(filename);
            // The anonymous GenericEntity subclass keeps the List<GDGDataDTO> element type at
            // runtime, so the JSON writer can serialize the generic list.
            GenericEntity<List<GDGDataDTO>> entity = new GenericEntity<List<GDGDataDTO>>(gdgDTOs) {};
            return Response.ok(entity).build();
        } catch (Exception e) {
            // Any exception maps to HTTP 500. A missing filename arrives as null and is passed on
            // unchecked.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

}
