<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns CQS 1.0.0 capabilities into a request form (an ows element of config/ows/webservice.xml); CQS is asked by GET. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes"/>

	<xsl:template match="/">
		<ows>
			<service>CQS</service>
			<version><xsl:value-of select="*/@version"/></version>
			<request id="GetFeature">
				<parameter id="typeName" selected="true">
					<xsl:for-each select="//FeatureType/Name"><value><xsl:value-of select="."/></value></xsl:for-each>
				</parameter>
				<parameter id="maxFeatures" selected="true"><value>10</value></parameter>
			</request>
		</ows>
	</xsl:template>
</xsl:stylesheet>
