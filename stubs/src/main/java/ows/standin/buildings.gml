<?xml version="1.0" encoding="UTF-8"?>
<wfs:FeatureCollection xmlns:wfs="http://www.opengis.net/wfs" xmlns:gml="http://www.opengis.net/gml" xmlns:bldg="http://www.opengis.net/citygml/building/1.0">
 <gml:featureMember>
  <bldg:Building gml:id="B1">
   <gml:name>Rathaus</gml:name>
   <bldg:function>public</bldg:function>
   <bldg:measuredHeight uom="m">18</bldg:measuredHeight>
   <bldg:lod1Solid><gml:Solid srsName="EPSG:31466"><gml:exterior><gml:CompositeSurface>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560200 5650230 100 2560240 5650230 100 2560240 5650200 100 2560200 5650200 100 2560200 5650230 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560200 5650200 118 2560240 5650200 118 2560240 5650230 118 2560200 5650230 118 2560200 5650200 118</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560200 5650200 100 2560240 5650200 100 2560240 5650200 118 2560200 5650200 118 2560200 5650200 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560240 5650200 100 2560240 5650230 100 2560240 5650230 118 2560240 5650200 118 2560240 5650200 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560240 5650230 100 2560200 5650230 100 2560200 5650230 118 2560240 5650230 118 2560240 5650230 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560200 5650230 100 2560200 5650200 100 2560200 5650200 118 2560200 5650230 118 2560200 5650230 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
   </gml:CompositeSurface></gml:exterior></gml:Solid></bldg:lod1Solid>
  </bldg:Building>
 </gml:featureMember>
 <gml:featureMember>
  <bldg:Building gml:id="B2">
   <gml:name>Wohnhaus</gml:name>
   <bldg:function>residential</bldg:function>
   <bldg:measuredHeight uom="m">9</bldg:measuredHeight>
   <bldg:lod1Solid><gml:Solid srsName="EPSG:31466"><gml:exterior><gml:CompositeSurface>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560600 5650315 100 2560620 5650315 100 2560620 5650300 100 2560600 5650300 100 2560600 5650315 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560600 5650300 109 2560620 5650300 109 2560620 5650315 109 2560600 5650315 109 2560600 5650300 109</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560600 5650300 100 2560620 5650300 100 2560620 5650300 109 2560600 5650300 109 2560600 5650300 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560620 5650300 100 2560620 5650315 100 2560620 5650315 109 2560620 5650300 109 2560620 5650300 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560620 5650315 100 2560600 5650315 100 2560600 5650315 109 2560620 5650315 109 2560620 5650315 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560600 5650315 100 2560600 5650300 100 2560600 5650300 109 2560600 5650315 109 2560600 5650315 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
   </gml:CompositeSurface></gml:exterior></gml:Solid></bldg:lod1Solid>
  </bldg:Building>
 </gml:featureMember>
 <gml:featureMember>
  <bldg:Building gml:id="B3">
   <gml:name>Lager</gml:name>
   <bldg:function>industrial</bldg:function>
   <bldg:measuredHeight uom="m">6</bldg:measuredHeight>
   <bldg:lod1Solid><gml:Solid srsName="EPSG:31466"><gml:exterior><gml:CompositeSurface>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560300 5650725 100 2560350 5650725 100 2560350 5650700 100 2560300 5650700 100 2560300 5650725 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560300 5650700 106 2560350 5650700 106 2560350 5650725 106 2560300 5650725 106 2560300 5650700 106</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560300 5650700 100 2560350 5650700 100 2560350 5650700 106 2560300 5650700 106 2560300 5650700 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560350 5650700 100 2560350 5650725 100 2560350 5650725 106 2560350 5650700 106 2560350 5650700 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560350 5650725 100 2560300 5650725 100 2560300 5650725 106 2560350 5650725 106 2560350 5650725 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560300 5650725 100 2560300 5650700 100 2560300 5650700 106 2560300 5650725 106 2560300 5650725 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
   </gml:CompositeSurface></gml:exterior></gml:Solid></bldg:lod1Solid>
  </bldg:Building>
 </gml:featureMember>
 <gml:featureMember>
  <bldg:Building gml:id="B4">
   <gml:name>Schule</gml:name>
   <bldg:function>public</bldg:function>
   <bldg:measuredHeight uom="m">12</bldg:measuredHeight>
   <bldg:lod1Solid><gml:Solid srsName="EPSG:31466"><gml:exterior><gml:CompositeSurface>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560750 5650785 100 2560785 5650785 100 2560785 5650750 100 2560750 5650750 100 2560750 5650785 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560750 5650750 112 2560785 5650750 112 2560785 5650785 112 2560750 5650785 112 2560750 5650750 112</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560750 5650750 100 2560785 5650750 100 2560785 5650750 112 2560750 5650750 112 2560750 5650750 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560785 5650750 100 2560785 5650785 100 2560785 5650785 112 2560785 5650750 112 2560785 5650750 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560785 5650785 100 2560750 5650785 100 2560750 5650785 112 2560785 5650785 112 2560785 5650785 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
    <gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension="3">2560750 5650785 100 2560750 5650750 100 2560750 5650750 112 2560750 5650785 112 2560750 5650785 100</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>
   </gml:CompositeSurface></gml:exterior></gml:Solid></bldg:lod1Solid>
  </bldg:Building>
 </gml:featureMember>
</wfs:FeatureCollection>
