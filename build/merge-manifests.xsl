<?xml version="1.0" encoding="UTF-8"?>
<!-- Merges the libraries' manifests into the app's, as a device build does: their permissions and
     application components are added, the app's own elements win, and a component that several
     libraries declare is written once with all their children. $libs: an XML file listing the
     library manifests as <lib>path</lib>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:param name="libs"/>
    <xsl:output method="xml" indent="yes"/>
    <xsl:variable name="app" select="/manifest"/>
    <xsl:variable name="all" select="document(document($libs)/libs/lib)/manifest"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:for-each select="$all/uses-permission[not(@android:name = $app/uses-permission/@android:name)]">
                <xsl:variable name="name" select="@android:name"/>
                <xsl:if test="generate-id(($all/uses-permission[@android:name = $name])[1]) = generate-id(.)">
                    <uses-permission android:name="{$name}"/>
                </xsl:if>
            </xsl:for-each>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest/application">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:for-each select="$all/application/*[self::activity or self::activity-alias or self::service
                    or self::receiver or self::provider or self::meta-data]
                    [not(@android:name = $app/application/*/@android:name)]">
                <xsl:variable name="name" select="@android:name"/>
                <xsl:variable name="same" select="$all/application/*[@android:name = $name]"/>
                <xsl:if test="generate-id($same[1]) = generate-id(.)">
                    <xsl:copy>
                        <xsl:copy-of select="@*"/>
                        <xsl:copy-of select="$same/*"/>
                    </xsl:copy>
                </xsl:if>
            </xsl:for-each>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
