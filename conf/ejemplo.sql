-- Example data for company 01 on the database stand-in (FILE_READ reads files from the working
-- directory): the company with its keystore, its CAFs, a receiver, and one unsigned boleta.
INSERT INTO CONFIGP (EMPRESA,RUT,NRORESOL,FECHRESOL,FIRMAELEC,KEYSTORE) VALUES ('01','76000000-0','0','2014-08-22','11111111-1',FILE_READ('data/dtekeystore.jks'));
INSERT INTO FFOLIOS (RE,TD,RNG_D,RNG_H,XML) VALUES ('76000000-0',39,1,100,FILE_READ('data/caf39.xml','ISO-8859-1'));
INSERT INTO FFOLIOS (RE,TD,RNG_D,RNG_H,XML) VALUES ('76000000-0',61,1,100,FILE_READ('data/caf61.xml','ISO-8859-1'));
INSERT INTO CONTRIBUYENTES (RUT,NOMBRE,EMAIL) VALUES ('66666666-6','CLIENTE','intercambio@empresa.example');
INSERT INTO CONTRIBUYENTES (RUT,NOMBRE,EMAIL) VALUES ('76000000-0','EMPRESA DE PRUEBA','intercambio@empresa.example');
INSERT INTO FPASODT (XML) SELECT REPLACE(REPLACE(REPLACE(FILE_READ('certifica/boleta.xml','ISO-8859-1'),'<Folio>0</Folio>','<Folio>50</Folio>'),'<F>0</F>','<F>50</F>'),
 '<CAF version="1.0"></CAF>',SUBSTRING(XML,LOCATE('<CAF ',XML),LOCATE('</CAF>',XML)+6-LOCATE('<CAF ',XML))) FROM FFOLIOS WHERE TD=39;
