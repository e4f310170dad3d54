<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns WCS 1.0.0 capabilities into a request form (an ows element of config/ows/webservice.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:wcs="http://www.opengis.net/wcs" exclude-result-prefixes="wcs">
	<xsl:output method="xml" indent="yes"/>

	<xsl:template match="/">
		<ows>
			<service>WCS</service>
			<version><xsl:value-of select="*/@version"/></version>
			<xsl:for-each select="*/wcs:Capability/wcs:Request/*">
				<request id="{local-name()}">
					<xsl:if test="local-name() = 'DescribeCoverage' or local-name() = 'GetCoverage'">
						<parameter id="COVERAGE" selected="true">
							<xsl:for-each select="//wcs:CoverageOfferingBrief/wcs:name"><value><xsl:value-of select="."/></value></xsl:for-each>
						</parameter>
					</xsl:if>
					<!-- the CRS the client's requests are made for; BBOX is minx,miny,maxx,maxy in it -->
					<xsl:if test="local-name() = 'GetCoverage'">
						<parameter id="CRS" selected="true"><value>EPSG:31466</value></parameter>
						<parameter id="BBOX"/>
						<parameter id="WIDTH" selected="true"><value>100</value></parameter>
						<parameter id="HEIGHT" selected="true"><value>100</value></parameter>
						<parameter id="RESX"/>
						<parameter id="RESY"/>
						<parameter id="FORMAT" selected="true"><value>GeoTIFF</value></parameter>
					</xsl:if>
				</request>
			</xsl:for-each>
			<request id="SendSavedQuery"><parameter id="file"/></request>
		</ows>
	</xsl:template>
</xsl:stylesheet>
