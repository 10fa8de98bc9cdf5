package com.welbenex.ecd.ui;

import java.util.Collections;
import java.util.Comparator;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private java.util.ResourceBundle resourceBundle;
	private java.util.List<java.io.File> imageFiles;
	private java.util.List<Image> imageList;
	private java.util.List<String> imageDataList;
	
	/**
	 * Returns defaultImage when no image files are known, the "image" attribute is missing, no
	 * file has that name, or reading fails.
	 */
	private Image getImageAttribute(Element propertiesNode, Image defaultImage){
		if(imageFiles == null){
			return defaultImage;
		}

		String tempStr = getAttribute(propertiesNode, "image");
		
		if(tempStr == null){
			return defaultImage;
		}

		java.io.File imageFile = null;
		
		for(java.io.File currentFile : imageFiles){
			if(tempStr.equals(currentFile.getName())){
				imageFile = currentFile;
				break;
			}
		}
		
		if(imageFile == null){
			return defaultImage;
		}
		
		try{
			//if the image and its data is already loaded, no need to go out to disk
			Image image = null;
			ImageData imageData = null;
			
			// imageDataList and imageList are parallel: the same index gives the cached image for
			// that file name.
			if (imageDataList != null) {
				int index = imageDataList.indexOf(tempStr);
				if (index >= 0) {
					image = imageList.get(index);
					imageData = image.getImageData();
				}
			} 
			
			if (imageData == null) {
				imageData = new ImageData(imageFile.getCanonicalPath());
			}

			int imageWidth = getIntegerAttribute(propertiesNode, "imageWidth", -1);
			int imageHeight = getIntegerAttribute(propertiesNode, "imageHeight", -1);
			
			// Scales only when at least one size is given; the missing dimension keeps the image's
			// own size.
			if(imageWidth >= 0 || imageHeight >= 0){
				if(imageWidth < 0){
					imageWidth = imageData.width;
				}
				
				if(imageHeight < 0){
					imageHeight = imageData.height;
				}

				if((imageData == null) || (imageData.width != imageWidth) || (imageData.height != imageHeight)){
					imageData = imageData.scaledTo(imageWidth, imageHeight);
					// A scaled copy must not replace the cached image, so a new Image is made and
					// cached.
					image = null;
				}
			}
			
			if (null != image) {
				return image;
			} else {
				image = new Image(Display.getCurrent(), imageData);
				addToImageList(tempStr, image); // this caches the image and its data for future use
				return image;
			}
			
		}catch(java.io.IOException ioe){
		}
		
		return defaultImage;		
	}
	
	private Composite propertiesPanel;
	private com.welbenex.ecd.internal.ui.util.ToolTipHandler toolTipHandler;

	/**
	 * Only values written as "${key}" are looked up, with the key being the text between "${" and
	 * the last character. A missing key or missing bundle leaves the text unchanged.
	 */
	private String toLocalizedString(String tempStr){
		if(resourceBundle == null){
			return tempStr;
		}else if(tempStr != null && tempStr.startsWith("${")){
			String messageKey = tempStr.substring(2, tempStr.length() - 1);
			try{
				String localized = resourceBundle.getString(messageKey);

				if(localized != null){
					return localized;
				}
			}catch(Exception ex){
			}
		}

		return tempStr;
	}

	/**
	 * Rebuilds the panel from scratch: the old fields and panel are disposed first so stale
	 * editors are not kept alongside the new ones.
	 */
	private void showPropertiesForCategory(Composite parent, Element document){
		if( (propertiesPanel != null) && !propertiesPanel.isDisposed()){
			disposeFields();
			propertiesPanel.dispose();
		}
		
		propertiesPanel = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		propertiesPanel.setLayoutData(gridData);
		
		  // The tooltip handler is bound to the old panel's shell, so it is disposed and replaced
		  // on each rebuild.
		  if (null != toolTipHandler) {
		   toolTipHandler.dispose();
		  }
		  toolTipHandler = new com.welbenex.ecd.internal.ui.util.ToolTipHandler(propertiesPanel.getShell(), 300,400);
		  toolTipHandler.setLabelProvider(new LabelProvider(){
		   @Override
		public String getText(Object element) {
		    Object data = null;

		    if (element instanceof TableItem) {
		     data = ((TableItem) element).getData();
		     // Cells without an Element of their own fall back to the table's Element, so the
		     // tooltip comes from the table's property.
		     if (!(data instanceof Element)) {
		      data = ((TableItem) element).getParent().getData();
		     }
		    } else {
		     data = ((Widget) element).getData();
		    }

		    if (null == data) {
		     return null;
		    }

		    Element tmpPropertyNode;

		    if (data instanceof Element) {
		     tmpPropertyNode = (Element) data;
		    } else {
		     return null;
		    }

		    String tooltip = getAttribute(tmpPropertyNode, "tooltip");
		    // Without a "tooltip" attribute, the label is shown as the tooltip.
		    if (null == tooltip) {
		     tooltip = getAttribute(tmpPropertyNode, "label");
		    }

		    return toLocalizedString(tooltip);
		   }
		  });
		
		java.util.List<org.w3c.dom.Node> fieldTypeList = new java.util.ArrayList<>();
		Element fieldTypeNode = getElementByTagName(document, "types");
		
		if(fieldTypeNode != null){
			NodeList nodeList = fieldTypeNode.getChildNodes();
			
			if(nodeList != null){
				for(int i = 0, n = nodeList.getLength(); i < n; ++i){
					org.w3c.dom.Node currentNode = nodeList.item(i);

					if("type".equals(currentNode.getNodeName())){
						fieldTypeList.add(currentNode);
					}
				}
			}
		}

		Element topNode = getElementByTagName(document, "properties");
		 
		// Accepts either a document holding a <properties> element or a <properties> element given
		// directly; anything else shows an empty panel.
		if(topNode == null){
			if("properties".equals(document.getNodeName())){
				topNode = document;
			}else{
				return;
			}
		}

		// Grid size comes from "width" (columns) and "height" (rows), each defaulting to 1.
		int columns = getIntegerAttribute(topNode, "width", 1);
		int rows = getIntegerAttribute(topNode, "height", 1);

		Color fgColor = getColorAttribute(topNode, "fgColor", null);
		Font font = getFontAttribute(topNode, null);
		
		if(fgColor != null){
			propertiesPanel.setForeground(fgColor);
		}
		
		if(font != null){
			propertiesPanel.setFont(font);
		}
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = columns;
		// Equal-width columns make the x/width attributes map to fixed fractions of the panel.
		gridLayout.makeColumnsEqualWidth = true;
		propertiesPanel.setLayout(gridLayout);

		NodeList nodeList = topNode.getChildNodes();
		
		if(nodeList == null){
			return;
		}
		
		int len = nodeList.getLength();
		java.util.List<org.w3c.dom.Node> classList = new java.util.ArrayList<>();
		
		for(int i = 0; i < len; ++i){
			org.w3c.dom.Node currentNode = nodeList.item(i);
			
			if("property".equals(currentNode.getNodeName())){
				classList.add(currentNode);
			}
		}

		classList = sortByScreenOrder(classList, columns, rows);
		int propCount = classList.size();
		int prevY = 0; 
		int prevX = 0;
		boolean[][] locationFlags = new boolean[rows][columns];
		java.util.List<Composite> newCompList = new java.util.ArrayList<>();
		
		// Runs one pass past the last property (i == propCount) so the remaining free cells up to
		// the bottom-right corner are filled with placeholders; that pass stops at the "i ==
		// propCount" break before any property is placed.
		for(int i = 0; i <= propCount; ++i)
		{
			Element propertyNode = null;
			if (i < propCount)
			{
				propertyNode = (Element)classList.get(i);
			}

			if (prevX >= columns)
			{
				prevX = 0;
				++prevY;
			}
			
			if(prevY >= rows){
				break;
			}
			
			int currentY;
			
			if (i < propCount)
			{
				// The "y" attribute is 1-based; a missing "y" defaults to the current row.
				// Example: y="3" gives currentY 2, the third grid row.
				currentY = getIntegerAttribute(propertyNode, "y", (prevY + 1)) - 1;
				
				// A property placed below the grid ends the whole layout, so it and every later
				// property in screen order get no composite.
				if(currentY >= rows){
					break;
				}
			}
			else
			{
				currentY = rows - 1;
			}
			
			if(currentY >= prevY)
			{
				if (currentY > prevY)
				{
					// fill the free cells of the skipped rows with empty placeholders
					for (int y = prevY; y < currentY; ++y)
					{
						// Scans each skipped row from prevX to the last column, grouping
						// consecutive free cells into runs. Each run becomes one placeholder
						// spanning its width, so GridLayout keeps later composites in their
						// declared cells. Example: with 4 columns and cell 1 already taken by a
						// taller property, the run at cell 0 gets a 1-wide placeholder and cells
						// 2..3 a 2-wide one.
						for(int x = prevX, nonEmptyStart = prevX, nonEmptyEnd = nonEmptyStart - 1; x < columns; ++x)
						{
							if (locationFlags[y][x])
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
									nonEmptyStart = nonEmptyEnd + 1;
								}
								else
								{
									nonEmptyStart = x + 1;
								}
							}
							else
							{
								nonEmptyEnd = x;
							}
							
							// Flushes the run still open at the row's end, since no occupied cell
							// follows it to close it.
							if (x == columns - 1)
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
								}
							}
						}
						
						// Only the first skipped row starts at prevX; every later row is filled
						// from column 0.
						prevX = 0;
					}
					
					prevY = currentY;
					// Has no effect on placement; currentY is not read again in this pass.
					currentY += 1;
				}				
			}
			else
			{
				++currentY;
			}
			
			int currentX;
			if (i < propCount)
			{
				// The "x" attribute is 1-based like "y"; a missing "x" places the property right
				// after the previous one.
				currentX = getIntegerAttribute(propertyNode, "x", (prevX + 1)) - 1;
				
				// A column past the grid ends the whole layout, like an out-of-range row.
				if(currentX >= columns){
					break;
				}
			}
			else
			{
				currentX = columns - 1;
			}
			
			// When currentX is at or left of prevX, nothing is filled and the property goes at
			// prevX, so a declared "x" can never move a property left within its row.
			if(currentX > prevX)
			{
				// fill the free cells before the property in the current row
				for (int x = prevX, nonEmptyStart = x, nonEmptyEnd = nonEmptyStart - 1; x < currentX; ++x)
				{
					if (locationFlags[prevY][x])
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
							nonEmptyStart = nonEmptyEnd + 1;
						}
						else
						{
							nonEmptyStart = x + 1;
						}
					}
					else
					{
						nonEmptyEnd = x;
					}
					
					// Flushes the last free run just before the property's column.
					if (x == currentX - 1)
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
						}
					}
				}
				
				prevX = currentX;
			}		
			
			if (i == propCount)
			{
				break;
			}
	
			int propertyHeight = getIntegerAttribute(propertyNode, "height", 1);
			int endY = prevY + propertyHeight;
			
			// A property taller than the rows left is clipped to the bottom edge, so its span
			// never exceeds the grid.
			if (endY > rows)
			{
				endY = rows;
				propertyHeight = endY - prevY;
			}
		
			int propertyWidth = getIntegerAttribute(propertyNode, "width", 1);
			int endX = prevX + propertyWidth;
			
			// Likewise, the width is clipped to the right edge.
			if (endX > columns)
			{
				endX = columns;
				propertyWidth = endX - prevX;
			}
			
			// Marks every covered cell so rows below skip cells already taken by a multi-row
			// property.
			for (int y = prevY; y < endY; ++y)
			{
				for (int x = prevX; x < endX; ++x)
				{
					locationFlags[y][x] = true;
				}
			}
			
			Composite newComp = addComposite(propertiesPanel, propertyHeight, propertyWidth, true);
			newCompList.add(newComp);
			prevX += propertyWidth;
		}
			
		// newCompList holds only property composites, not placeholders, so index i matches
		// classList index i. That holds because the loop places properties in sorted order and
		// stops at the first out-of-range one.
		int lastItem = newCompList.size();
		
		for (int i = 0; i < lastItem; ++i)
		{
			Composite currentComp = (Composite) newCompList.get(i);
			int verticalSpan = ((GridData)currentComp.getLayoutData()).verticalSpan;
			int horizontalSpan = ((GridData)currentComp.getLayoutData()).horizontalSpan;
			showProperty(currentComp, (Element) classList.get(i), verticalSpan, horizontalSpan, fieldTypeList);
		}
		
		parent.layout();
		
		// Must run after all field editors exist, or they would not load their stored values.
		initialize(); // initializes the UI widgets, from the model
		checkState();
	}
	
	/**
	 * Same grid placement as showPropertiesForCategory, but laid out straight into parent with a
	 * caller-given grid size, and with no field-type list passed on.
	 */
	private void showPropertiesForSubPage(Composite parent, Element document, int columns, int rows){
		Element topNode = getElementByTagName(document, "properties");
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = columns;
		gridLayout.makeColumnsEqualWidth = true;
		parent.setLayout(gridLayout);

		// topNode is used without a null check, so the document must contain a <properties>
		// element.
		NodeList nodeList = topNode.getChildNodes();
		
		if(nodeList == null){
			return;
		}
		
		int len = nodeList.getLength();
		java.util.List<org.w3c.dom.Node> classList = new java.util.ArrayList<>();
		
		for(int i = 0; i < len; ++i){
			org.w3c.dom.Node currentNode = nodeList.item(i);
			
			if("property".equals(currentNode.getNodeName())){
				classList.add(currentNode);
			}
		}

		classList = sortByScreenOrder(classList, columns, rows);
		int propCount = classList.size();
		int prevY = 0; 
		int prevX = 0;
		boolean[][] locationFlags = new boolean[rows][columns];
		java.util.List<Composite> newCompList = new java.util.ArrayList<>();
		
		for(int i = 0; i <= propCount; ++i)
		{
			Element propertyNode = null;
			if (i < propCount)
			{
				propertyNode = (Element)classList.get(i);
			}

			if (prevX >= columns)
			{
				prevX = 0;
				++prevY;
			}
			
			if(prevY >= rows){
				break;
			}
			
			int currentY;
			
			if (i < propCount)
			{
				currentY = getIntegerAttribute(propertyNode, "y", (prevY + 1)) - 1;
				
				if(currentY >= rows){
					break;
				}
			}
			else
			{
				currentY = rows - 1;
			}
			
			if(currentY >= prevY)
			{
				if (currentY > prevY)
				{
					// fill the free cells of the skipped rows with empty placeholders
					for (int y = prevY; y < currentY; ++y)
					{
						for(int x = prevX, nonEmptyStart = prevX, nonEmptyEnd = nonEmptyStart - 1; x < columns; ++x)
						{
							if (locationFlags[y][x])
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
									nonEmptyStart = nonEmptyEnd + 1;
								}
								else
								{
									nonEmptyStart = x + 1;
								}
							}
							else
							{
								nonEmptyEnd = x;
							}
							
							if (x == columns - 1)
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
								}
							}
						}
						
						prevX = 0;
					}
					
					prevY = currentY;
					currentY += 1;
				}				
			}
			else
			{
				++currentY;
			}
			
			int currentX;
			if (i < propCount)
			{
				currentX = getIntegerAttribute(propertyNode, "x", (prevX + 1)) - 1;
				
				if(currentX >= columns){
					break;
				}
			}
			else
			{
				currentX = columns - 1;
			}
			
			if(currentX > prevX)
			{
				// fill the free cells before the property in the current row
				for (int x = prevX, nonEmptyStart = x, nonEmptyEnd = nonEmptyStart - 1; x < currentX; ++x)
				{
					if (locationFlags[prevY][x])
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
							nonEmptyStart = nonEmptyEnd + 1;
						}
						else
						{
							nonEmptyStart = x + 1;
						}
					}
					else
					{
						nonEmptyEnd = x;
					}
					
					if (x == currentX - 1)
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
						}
					}
				}
				
				prevX = currentX;
			}		
			
			if (i == propCount)
			{
				break;
			}
	
			int propertyHeight = getIntegerAttribute(propertyNode, "height", 1);
			int endY = prevY + propertyHeight;
			
			if (endY > rows)
			{
				endY = rows;
				propertyHeight = endY - prevY;
			}
		
			int propertyWidth = getIntegerAttribute(propertyNode, "width", 1);
			int endX = prevX + propertyWidth;
			
			if (endX > columns)
			{
				endX = columns;
				propertyWidth = endX - prevX;
			}
			
			for (int y = prevY; y < endY; ++y)
			{
				for (int x = prevX; x < endX; ++x)
				{
					locationFlags[y][x] = true;
				}
			}
			
			Composite newComp = addComposite(parent, propertyHeight, propertyWidth, true);
			newCompList.add(newComp);
			prevX += propertyWidth;
		}
			
		int lastItem = newCompList.size();
		
		for (int i = 0; i < lastItem; ++i)
		{
			Composite currentComp = (Composite) newCompList.get(i);
			int verticalSpan = ((GridData)currentComp.getLayoutData()).verticalSpan;
			int horizontalSpan = ((GridData)currentComp.getLayoutData()).horizontalSpan;
			showProperty(currentComp, (Element)classList.get(i), verticalSpan, horizontalSpan, null);
		}
		
		parent.getParent().layout();
	}
	
	private Composite addComposite( Composite parent, int verticalSpan, int horizontalSpan ){
		return addComposite( parent, verticalSpan, horizontalSpan, false);
	}

	private Composite addComposite( Composite parent, int verticalSpan, int horizontalSpan, boolean addInSamePos ){
		Composite newComp = null;

		if (addInSamePos) {
			newComp = new Composite(parent, SWT.NONE);
		} else {
			newComp = new Composite(parent, SWT.NONE);
		}
		
		GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		gridData.horizontalSpan = horizontalSpan;
		gridData.verticalSpan = verticalSpan;
		newComp.setLayoutData(gridData);		

		return newComp;
	}
	
	/**
	 * Sorts by 1-based "y", then "x", read from the XML; a missing coordinate reads as -1, so
	 * unplaced properties sort before every placed one. The sort is in place, so the caller's list
	 * is reordered and the same list is returned.
	 */
	private java.util.List<Node> sortByScreenOrder( java.util.List<Node> nodeList, int columns, int rows ){	
		Collections.sort(nodeList, new Comparator(){
			public int compare(Object o1, Object o2){
				Element node1 = (Element)o1;
				Element node2 = (Element)o2;
				int y1 = getIntegerAttribute(node1, "y", -1);
				int y2 = getIntegerAttribute(node2, "y", -1);

				if(y1 == y2){
					int x1 = getIntegerAttribute(node1, "x", -1);
					int x2 = getIntegerAttribute(node2, "x", -1);
					
					if(x1 == x2){
						return 0;
					}else{
						return x1 < x2 ? -1 : 1;
					}
				}else{
					return y1 < y2 ? -1 : 1;
				}
			}
		});

		return nodeList;
	}
	
	private void showProperty(Composite parent, Element propertyNode, int verticalSpan, int horizontalSpan, java.util.List<Node> fieldTypeList) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		parent.setLayout(gridLayout);
		
		String tempStr = getAttribute(propertyNode, "type");
		
		if(tempStr == null){
			return;
		}
		
		if(tempStr.equals("label")){
			showLabelProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("group")){
			showGroupProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("button")){
			showButtonProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("text")){
			showTextProperty( parent, propertyNode, verticalSpan, horizontalSpan, false );
		}else if(tempStr.equals("list")){
			showTextProperty( parent, propertyNode, verticalSpan, horizontalSpan, true );
		}else if(tempStr.equals("table")){
			showTableProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("classchooser")){
			showTreeProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("mutex")){
			showMutexProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("tab")){
			showTabProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("tabpage")){
			showTabPageProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}
	}
}
