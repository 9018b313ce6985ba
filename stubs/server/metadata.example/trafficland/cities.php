<?xml version="1.0" encoding="UTF-8"?>
<cities>
  <city code="WAS" name="Washington" fullname="Washington DC" latitude="38.8951" longitude="-77.0364" state="DC"/>
  <city code="ARL" name="Arlington" fullname="Arlington" latitude="38.8816" longitude="-77.0910" state="VA"/>
  <city code="ALX" name="Alexandria" fullname="Alexandria" latitude="38.8048" longitude="-77.0469" state="VA"/>
  <city code="BET" name="Bethesda" fullname="Bethesda" latitude="38.9847" longitude="-77.0947" state="MD"/>
  <city code="SSP" name="Silver Spring" fullname="Silver Spring" latitude="38.9907" longitude="-77.0261" state="MD"/>
  <city code="HAG" name="Hagerstown" fullname="Hagerstown" latitude="39.6418" longitude="-77.7200" state="MD"/>
  <city code="PHL" name="Philadelphia" fullname="Philadelphia" latitude="39.9526" longitude="-75.1652" state="PA"/>
</cities>
