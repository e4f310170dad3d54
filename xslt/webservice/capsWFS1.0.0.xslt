<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns WFS 1.0.0 capabilities into a request form; the requests are as for WFS 1.1.0. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:wfs="http://www.opengis.net/wfs" exclude-result-prefixes="wfs">
	<xsl:import href="capsWFS1.1.0.xslt"/>

	<xsl:template match="/">
		<ows>
			<service>WFS</service>
			<version><xsl:value-of select="*/@version"/></version>
			<xsl:for-each select="*/wfs:Capability/wfs:Request/*">
				<xsl:call-template name="request"><xsl:with-param name="id" select="local-name()"/></xsl:call-template>
			</xsl:for-each>
			<request id="SendSavedQuery"><parameter id="file"/></request>
		</ows>
	</xsl:template>
</xsl:stylesheet>
