function geoip_country_code() { return 'US'; }
function geoip_country_name() { return 'United States'; }
function geoip_city()         { return 'Springfield'; }
function geoip_latitude()     { return '39.7817'; }
function geoip_longitude()    { return '-89.6501'; }
