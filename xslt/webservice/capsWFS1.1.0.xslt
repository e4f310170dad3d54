<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns WFS 1.1.0 capabilities into a request form (an ows element of config/ows/webservice.xml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" exclude-result-prefixes="wfs ows">
	<xsl:output method="xml" indent="yes"/>

	<xsl:template match="/">
		<ows>
			<service>WFS</service>
			<version><xsl:value-of select="*/@version"/></version>
			<xsl:for-each select="*/ows:OperationsMetadata/ows:Operation">
				<xsl:call-template name="request"><xsl:with-param name="id" select="@name"/></xsl:call-template>
			</xsl:for-each>
			<request id="SendSavedQuery"><parameter id="file"/></request>
		</ows>
	</xsl:template>

	<xsl:template name="request">
		<xsl:param name="id"/>
		<request id="{$id}">
			<xsl:choose>
				<xsl:when test="$id = 'DescribeFeatureType'">
					<parameter id="TypeName" selected="true"><xsl:call-template name="typeNames"/></parameter>
					<xsl:call-template name="namespace"/>
				</xsl:when>
				<xsl:when test="$id = 'GetFeature'">
					<parameter id="typeName" selected="true"><xsl:call-template name="typeNames"/></parameter>
					<parameter id="maxFeatures" selected="true"><value>10</value></parameter>
					<xsl:call-template name="namespace"/>
					<parameter id="BBOX"/>
					<parameter id="resultType"><value>results</value><value>hits</value></parameter>
					<parameter id="Filter"/>
					<parameter id="FilterTransform"/>
				</xsl:when>
				<xsl:when test="$id = 'Transaction'">
					<parameter id="transactionType" selected="true"><value>Insert</value></parameter>
					<parameter id="file"/>
				</xsl:when>
			</xsl:choose>
		</request>
	</xsl:template>

	<xsl:template name="typeNames">
		<xsl:for-each select="//wfs:FeatureType/wfs:Name"><value><xsl:value-of select="."/></value></xsl:for-each>
	</xsl:template>

	<!-- xmlns(prefix=uri) for the prefix of each feature type name -->
	<xsl:template name="namespace">
		<parameter id="namespace" selected="true">
			<xsl:for-each select="//wfs:FeatureType/wfs:Name[contains(., ':')]">
				<xsl:variable name="prefix" select="substring-before(., ':')"/>
				<value>xmlns(<xsl:value-of select="$prefix"/>=<xsl:value-of select="namespace::*[name() = $prefix]"/>)</value>
			</xsl:for-each>
		</parameter>
	</xsl:template>
</xsl:stylesheet>
