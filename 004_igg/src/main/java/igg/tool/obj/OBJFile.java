package igg.tool.obj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Class <code>OBJFile</code> implements a parser for Wavefront OBJFiles. 
 */
public class OBJFile
{
    
    /**
     * Elements grouped by their getType key. Each list keeps the order in which elements were
     * loaded or added.
     */
    private TreeMap<String, ArrayList<ContentElement>> typedContent = new TreeMap<String, ArrayList<ContentElement>>(); 
    
    /**
     * Every element in file order. Both collections hold the same objects, and only load and
     * addContentElement fill them, so the two stay in step.
     */
    private ArrayList<ContentElement>         content      = new ArrayList<ContentElement>();
    
    public int getContentCount(){
        return content.size();
    }
    
    /**
     * A line starts a new element unless the previous element is still incomplete; in that case
     * the line is passed to it as a continuation. Calling load again appends to the content
     * already held.
     */
    public void load( URL url ) throws IOException{
        BufferedReader in = new BufferedReader( new InputStreamReader(url.openStream()) );
        String line;
        ContentElement current = null;
        ArrayList<ContentElement> contentList;
        while((line=in.readLine())!=null){
            if(current==null){
                // The element is registered in both collections when its first line is read. An
                // element still incomplete at end of input therefore stays registered with
                // whatever values it received.
                current = new ContentElement(line);
                //typedContent
                contentList = typedContent.get(current.getType());
                if(contentList==null)
                    typedContent.put(current.getType(),contentList=new ArrayList<ContentElement>());
                contentList.add(current);
                // typeIndex and lineIndex are 1-based because they are set from the size after the
                // add. The lookups below take 0-based indexes, so the third "v" element gets
                // typeIndex 3 but is fetched with getContentElement("v", 2).
                current.setTypeIndex(contentList.size());
                //content
                content.add(current);
                current.setLineIndex(content.size());
                
            }else{
                current.addContentValues(line);
            }
            if(current.isComplete()) current = null;
        }
    }
    
    public ContentElement
    getContentElement( String type, int index) {
        // An unknown type gives null. An index outside the list throws IndexOutOfBoundsException.
        if( !typedContent.containsKey(type) ) return null;
        return typedContent.get(type).get(index);
    }
    
    public ContentElement
    getContentElement ( int lineIndex ){
        // This is a 0-based position in content, one less than the element's stored lineIndex.
        return content.get(lineIndex);
    }
    
    public int addContentElement ( ContentElement element ){
        ArrayList<ContentElement> contentList = typedContent.get(element.getType());
        if(contentList==null)
            typedContent.put(element.getType(),contentList=new ArrayList<ContentElement>());
        contentList.add(element);
        element.setTypeIndex(contentList.size());
        
        content.add(element);
        element.setLineIndex(content.size());
        
        // Returns the 0-based position in the type list, normally typeIndex minus 1. indexOf finds
        // the first equal entry, so an element added twice reports its earlier position.
        return contentList.indexOf(element);
    }
    
    public void save( URL url ) throws IOException{
        PrintWriter writer = new PrintWriter(new FileWriter(new File(URI.create(url.toExternalForm())) ) );
        Iterator it = content.iterator();
        ContentElement ce;
        while(it.hasNext()){
            ce=(ContentElement)it.next();
            // Elements are written in content order, one toString per line.
            writer.println(ce.toString());
        }
        writer.close();
    }

    public ArrayList<Shape3D> getPointsAsJ3DShape3D(){
        // Like every get...As... method, this needs at least one element of its type. With none,
        // the map yields null and the loop throws NullPointerException.
        ArrayList<ContentElement> pointContentElements = typedContent.get("p");
        Point point;
        ArrayList<Shape3D> shapes = new ArrayList<Shape3D>();
        for(ContentElement current:pointContentElements){
            point = new Point(current,this);
            shapes.add(point.getJ3DShape());
        }       
        return shapes;
    }
    
    public ArrayList<Element> getPointsAsGMLMultiPoints(){
        ArrayList<ContentElement> pointContentElements = typedContent.get("p");
        Point point;
        ArrayList<Element> element = new ArrayList<Element>();
        for(ContentElement current:pointContentElements){        
            point = new Point(current,this);
            element.add(point.getGMLGeometryElement());
        }	    	
        return element;
    }
    
    public ArrayList<Shape3D> getLinesAsJ3DShape3D(){
        ArrayList<ContentElement> lineContentElements = typedContent.get("l");
        Line line;
        ArrayList<Shape3D> shapes = new ArrayList<Shape3D>();
        for(ContentElement current:lineContentElements){
            line = new Line(current,this);
            shapes.add(line.getJ3DShape());            
        }
        return shapes;
    }

    public ArrayList<Element> getLinesAsGMLLineStrings(){
        ArrayList<ContentElement> lineContentElements = typedContent.get("l");
        Line line;
        ArrayList<Element> element = new ArrayList<Element>();
        for(ContentElement current:lineContentElements){
            line = new Line(current,this);
            element.add(line.getGMLGeometryElement());
        }
        return element;
    }

    public ArrayList<Shape3D> getFacesAsJ3DShape3D(){
        ArrayList<ContentElement> faceContentElements = typedContent.get("f");
        Face face;
        ArrayList<Shape3D> shapes = new ArrayList<Shape3D>();
        for(ContentElement current:faceContentElements){
            face = new Face(current,this);
            shapes.add(face.getJ3DShape());            
        }
        return shapes;
    }
    
    public ArrayList<Element> getFacesAsGMLPolygones(){
        ArrayList<ContentElement> faceContentElements = typedContent.get("f");
        Face face;
        ArrayList<Element> element = new ArrayList<Element>();
        for(ContentElement current:faceContentElements){
            face = new Face(current,this);
            element.add(face.getGMLGeometryElement());            
        }    	
        return element;
    }
    
    public LinkedList<LinkedList<LinkedList<Point3d>>> getFacesAsRings(){
        ArrayList<ContentElement> faceContentElements = typedContent.get("f");
        Face face;
        LinkedList<LinkedList<LinkedList<Point3d>>> rings = new LinkedList<LinkedList<LinkedList<Point3d>>>();
        for(ContentElement current:faceContentElements){
            face = new Face(current,this);
            rings.add(face.getGeometryElement());            
        }    	
        return rings;
    }
    
    public ArrayList<Shape3D> getGroupsAsJ3DShape3D(){
        ArrayList<ContentElement> groupContentElements = typedContent.get("g");
        Group group;
        ArrayList<Shape3D> shapes = new ArrayList<Shape3D>();
        for(ContentElement current:groupContentElements){
            group = new Group(current,this);
            shapes.add(group.getJ3DShape());            
        }
        return shapes;
    }
    
    public ArrayList<Element> getGroupsAsGMLCompositeSurfaces(){
        ArrayList<ContentElement> groupContentElements = typedContent.get("g");
        Group group;
        ArrayList<Element> element = new ArrayList<Element>();
        Element ce;
        String[] names;
        for(ContentElement current:groupContentElements){
            group = new Group(current,this);
            element.add(ce=group.getGMLGeometryElement());
            names = group.getNames();
            // Names are joined with single spaces and trimmed, so {"roof","north"} gives "roof
            // north". A group without names gets no name attribute.
            StringBuffer name = new StringBuffer();
            for(String n:names){
                name.append(n);
                name.append(" ");
            }
            String _name = name.toString().trim();
            if(_name.length()>0) ce.setAttribute("name",_name);
        }
        return element;
    }
    
    public LinkedList<String> getGroupLabelsForRings(){
        ArrayList<ContentElement> groupContentElements = typedContent.get("g");
        Group group;
        LinkedList<String> labels = new LinkedList<String>();
        for(ContentElement current:groupContentElements){
            group = new Group(current,this);
            String[] names = group.getNames();
            StringBuffer name = new StringBuffer();
            for(String n:names){
                name.append(n);
                name.append(" ");
            }
            String _name = name.toString().trim();
            LinkedList f = group.getFacesAsRings();
            // Adds one label per ring of the group, in group order. A group without names
            // contributes empty strings.
            for(int i=0;i<f.size();i++)labels.add(_name);
        }
        return labels;
    }
    
    /**
     * Creates a GML-file out of the given OBJ-file using a XML-Document
     * that s used as a writing definition-list
     * 
     * @param definition Document as a defining-definition-list-file
     * @param out File to save the OBJ in GML-format
     * @throws JDOMException if anything goes wrong with the writing Document during it's processing
     * @throws IOException if anything goes wrong while reading the definition-file or writing the GML-target-file
     */
    public void writeGML( File definition, File out ) throws JDOMException, IOException{
        //def->Document
        SAXBuilder sax = new SAXBuilder();
        // External entities in the definition file are not resolved.
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document def;
        def = sax.build( definition );
        
        Element structure = def.getRootElement();
        List defs = structure.getChildren();
        
        // With no child elements the method returns before out is created or written.
        if(defs.size()<1)return;
        
        //export->Document
        Document export = new Document();
        Namespace gml = Namespace.getNamespace("gml","http://www.opengis.net/gml");
        export.setRootElement(new Element("FeatureCollection",gml));
        
        for(Object o:defs){
            // Only children named "definition", compared ignoring case, produce features.
            if( (o instanceof Element) && (((Element)o).getName().equalsIgnoreCase("definition")) ){
                insert( (Element) o, export, gml, "featureMember");
            }
        }
        
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
        FileOutputStream fos = new FileOutputStream(out);
        output.output(export,fos);
        fos.close();
    }
    
    /**
     * Pipelines the call with the information of the given
     * parametrised Element to the specific method to be executed
     *  
     * @param def Element with specific information on what to insert and how to do it
     * @param doc Document where the given Element could be inserted
     * @param gml Namespace for the GML-Document
     * @param propertyName name of the "propety"-Tag which will contain the "object"-Tag
     */
    private void insert( Element def, Document doc, Namespace gml, String propertyName ){
        String target = def.getAttributeValue("target");
        // The target attribute must be present; a missing one throws NullPointerException here.
        target = target.trim();
        // A target the file has no elements of writes no features.
        if( !typedContent.containsKey(target.toLowerCase()) ) return;
        
        //exemplar, welches immer wieder benutzt wird
        Element element = (Element)def.getChild("element").getChildren().get(0); 
        
        // The template must contain an element whose text is the target letter. Otherwise
        // getInsertionLoction returns null and the following addContent throws
        // NullPointerException.
        if(target.equalsIgnoreCase("g")){
            ArrayList<Element> ge = getGroupsAsGMLCompositeSurfaces();
            for(Element compositeSurface:ge){
                //exemplar correct klonen
                Element klon = (Element)element.clone();
                //Container erzeugen
                Element property = new Element(propertyName,gml);
                // Each clone gets its own property element, appended to the root before the
                // geometry is placed. The clone is then filled in place, so this order has no
                // effect on the output.
                property.addContent(klon);
                //an doc anhaengen
                doc.getRootElement().addContent(property);
                //Namen weitermelden
                Element name = new Element("name");
                // The unqualified name element is appended as the last child of the clone, so the
                // search below still finds a placeholder placed earlier in the template first.
                if(compositeSurface.getAttributeValue("name") != null){
                    name.setText(compositeSurface.getAttributeValue("name"));
                    klon.addContent(name);
                }
                //Einen untypischen Knoten-Namen brauchen wir
                klon=getInsertionLoction( klon, "g" );
                //compositeSurface anhaengen
                klon.addContent(compositeSurface);
            }
        }
        
        
        if(target.equalsIgnoreCase("f")){
            for(Element polygon:getFacesAsGMLPolygones()){
                //exemplar correct klonen
                Element klon = (Element)element.clone();
                //Container erzeugen
                Element property = new Element(propertyName,gml);
                property.addContent(klon);
                //an doc anhaengen
                doc.getRootElement().addContent(property);
                
                //Einen untypischen Knoten-Namen brauchen wir
                klon=getInsertionLoction( klon, "f" );
                //Polygon anhaengen
                klon.addContent(polygon);
            }
        }
        
        
        if(target.equalsIgnoreCase("l")){
            for(Element lineString:getLinesAsGMLLineStrings()){
                //exemplar correct klonen
                Element klon = (Element)element.clone();
                //Container erzeugen
                Element property = new Element(propertyName,gml);
                property.addContent(klon);
                //an doc anhaengen
                doc.getRootElement().addContent(property);
                
                //Einen untypischen Knoten-Namen brauchen wir
                klon=getInsertionLoction( klon, "l" );
                //LineString anhaengen
                klon.addContent(lineString);
            }
        }
        
        // Each "p" element becomes one MultiPoint, however many vertices it references.
        if(target.equalsIgnoreCase("p")){
            //MultiPoint only
            ArrayList<Element> points = getPointsAsGMLMultiPoints();
            for(Element multiPoint:points){
                //exemplar correct klonen
                Element klon = (Element)element.clone();
                //Container erzeugen
                Element property = new Element(propertyName,gml);
                property.addContent(klon);
                //an doc anhaengen
                doc.getRootElement().addContent(property);
                
                //Einen untypischen Knoten-Namen brauchen wir
                klon=getInsertionLoction( klon, "p" );
                //MultiPoint anhaengen
                klon.addContent(multiPoint);
            }
        }
    }
    
    /**
     * Searches the Element root (or its structured children) for the first
     * node whose text equals key, ignoring case.
     * 
     * @param root Element where the key should be inserted somewhere
     * @param key String if called with an un-typicial name there could be a unique search rusult
     * @return Element to insert where the key was set (ist is now without text) or null if there was no location found
     */
    private Element getInsertionLoction( Element root, String key ){
        //Welche Elemente benoetigen wir??
        if( (root.getText() != null) && (root.getText().equalsIgnoreCase(key)) ){
            // setText replaces all content of the match, so any children it had are removed before
            // the geometry is appended.
            root.setText("");
            return root;    
        }
        
        // Depth-first over element children in document order; the first match wins. Only an
        // element's own direct text is compared.
        Iterator kinder = root.getChildren().iterator();
        Object aktuell;
        Element selected;
        while(kinder.hasNext()){
            aktuell = kinder.next();
            selected = getInsertionLoction((Element)aktuell, key);
            if( selected != null )return selected;
        }
        return null;
    }
    
}
