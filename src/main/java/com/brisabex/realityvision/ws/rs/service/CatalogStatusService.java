package com.brisabex.realityvision.ws.rs.service;

import com.brisabex.realityvision.ws.rs.ServiceStub;
import com.brisabex.realityvision.ws.rs.Transport;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.handler.ArrayHandler;
import com.brisabex.realityvision.ws.rs.handler.CameraInfoHandler;

import java.util.List;

public class CatalogStatusService extends ServiceStub 
{
   public CatalogStatusService(String baseUri, Transport transport) 
   {
      super(baseUri, transport);
      setName("CatalogStatusService");
   }
   
   /**
    * Gets a list of fixed cameras and their details.
    */
   public List<CameraInfo> getFixedCameras() {
   	// All three calls share the array root name, the item name and the item handler; only the
   	// method differs. A fresh handler per call keeps results from mixing between requests.
   	return get("GetFixedCameras", null, 
   		new ArrayHandler<CameraInfo>("ArrayOfCameraInfo", "CameraInfo", CameraInfoHandler.class));
   }
   
   /**
    * Gets a list of screencasts and their details.
    */
   public List<CameraInfo> getScreencasts() {
   	return get("GetScreencasts", null, 
   		new ArrayHandler<CameraInfo>("ArrayOfCameraInfo", "CameraInfo", CameraInfoHandler.class));
   }
   
   /**
    * Gets a list of video files and their details.
    */
   public List<CameraInfo> getVideofiles() {
   	return get("GetVideoFiles", null, 
   		new ArrayHandler<CameraInfo>("ArrayOfCameraInfo", "CameraInfo", CameraInfoHandler.class));
   }
}
