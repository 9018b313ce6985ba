<?xml version="1.0" encoding="UTF-8"?>
<cameras>
  <extra pubToken="stubtoken-0001" createdAt="1796083200000"/>
  <message id="1" time="" phoneid="" title="Welcome" short="Washington DC cameras are ready" long="The cameras of Washington DC, Maryland and Virginia are loaded. Tap a city to see its images."/>
  <c w="200001" n="Constitution Ave at 14th St NW" o="East" t="false" r="5000" cc="WAS" p="DDOT" la="38.8918" lo="-77.0320" z="20004" s="DC"/>
  <c w="200002" n="Pennsylvania Ave at 7th St NW" o="West" t="false" r="5000" cc="WAS" p="DDOT" la="38.8934" lo="-77.0219" z="20004" s="DC"/>
  <c w="200003" n="I-395 at Maine Ave SW" o="Northbound" t="false" r="10000" cc="WAS" p="DDOT" la="38.8810" lo="-77.0240" z="20024" s="DC"/>
  <c w="200004" n="I-395 at Maine Ave SW South" o="Southbound" t="false" r="10000" cc="WAS" p="DDOT" la="38.8810" lo="-77.0240" z="20024" s="DC"/>
  <c w="200005" n="K St at Wisconsin Ave NW" o="North" t="true" r="5000" cc="WAS" p="DDOT" la="38.9026" lo="-77.0626" z="20007" s="DC"/>
  <c w="300001" n="I-66 at Glebe Rd" o="Eastbound" t="false" r="5000" cc="ARL" p="VDOT" la="38.8836" lo="-77.1130" z="22203" s="VA"/>
  <c w="300002" n="I-395 at Glebe Rd" o="Northbound" t="false" r="5000" cc="ARL" p="VDOT" la="38.8520" lo="-77.0880" z="22206" s="VA"/>
  <c w="300003" n="Route 1 at King St" o="South" t="false" r="5000" cc="ALX" p="VDOT" la="38.8048" lo="-77.0469" z="22314" s="VA"/>
  <c w="400001" n="I-495 at Wisconsin Ave" o="Westbound" t="false" r="5000" cc="BET" p="MDOT" la="39.0030" lo="-77.0960" z="20814" s="MD"/>
  <c w="400002" n="Wisconsin Ave at Old Georgetown Rd" o="Median" t="false" r="5000" cc="BET" p="MDOT" la="38.9847" lo="-77.0947" z="20814" s="MD"/>
  <c w="400003" n="Colesville Rd at Georgia Ave" o="Unknown" t="false" r="5000" cc="SSP" p="MDOT" la="38.9967" lo="-77.0270" z="20910" s="MD"/>
  <c w="400004" n="I-70 at Dual Hwy" o="Westbound" t="false" r="5000" cc="HAG" p="MDOT" la="39.6418" lo="-77.7200" z="21740" s="MD"/>
  <c w="900001" n="I-76 at South St" o="East" t="false" r="5000" cc="PHL" p="PennDOT" la="39.9440" lo="-75.1870" z="19146" s="PA"/>
</cameras>
