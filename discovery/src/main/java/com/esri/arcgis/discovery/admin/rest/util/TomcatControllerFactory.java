package com.esri.arcgis.discovery.admin.rest.util;

/*
 * Factory class that creates an instance of TomcatController
 * and initializes it by calling init() method
 */
public class TomcatControllerFactory
{

	private static final long serialVersionUID = 1L;



	public static TomcatController getInstance() throws Exception{

		TomcatController controller = new TomcatController();
		controller.init();

		return controller;


	}
}
